/*
 * Part of the CSP stand-in (see CSPStandIn): attestations. Each is the type, a body and the
 * challenge, then an ECDSA-SHA256 signature over them. The body: 1, the CSP's AID; 2, the
 * resource table (ID, type and state of each resource stored); 3, the values of count counters
 * from counterId; 4, the public key at keyPublicId; 5, a new pair at keyId and keyPublicId, then
 * as 4. Types 4 and 5 are signed with the EC key at cspKeyId; 1 to 3 with the platform's key.
 */
package org.caltalio.csp.standin;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;

import org.caltalio.csp.CSPException;
import org.caltalio.csp.api.AttestationService;

final class AttestationStandIn extends Service implements AttestationService {
    static final byte PLATFORM = 1;
    static final byte CONFIGURATION = 2;
    static final byte COUNTER_VALUE = 3;
    static final byte PROOF_OF_POSSESSION = 4;
    static final byte KEY_GENERATION = 5;

    private byte type;
    private byte[] body;
    private byte[] challenge;
    private PrivateKey signer;

    AttestationStandIn(CSPStandIn csp) {
        super(csp);
    }

    public void init(byte type) {
        if (type == PLATFORM) {
            start(type, csp.aid, csp.platformKey);
        } else if (type == CONFIGURATION) {
            byte[] table = new byte[0];
            for (byte id = 0; id < CSPStandIn.RESOURCES; id++) {
                if (csp.types[id] != 0) {
                    table = CSPStandIn.concat(table, new byte[] { id, csp.types[id], csp.getState(id) });
                }
            }
            start(type, table, csp.platformKey);
        } else {
            throw new CSPException(CSPStandIn.ERROR);
        }
    }

    public void init(byte type, short counterId, short count) {
        if (type != COUNTER_VALUE) {
            throw new CSPException(CSPStandIn.ERROR);
        }
        byte[] counters = new byte[0];
        for (short i = 0; i < count; i++) {
            counters = CSPStandIn.concat(counters, csp.source((byte) (counterId + i)));
        }
        start(type, counters, csp.platformKey);
    }

    public void init(byte type, byte keyId, byte keyPublicId, byte cspKeyId, byte cspKeyPublicId) {
        if (type != PROOF_OF_POSSESSION && type != KEY_GENERATION || csp.types[cspKeyId] != CSPStandIn.EC_PRIVATE) {
            throw new CSPException(CSPStandIn.ERROR);
        }
        if (type == KEY_GENERATION) {
            csp.generateKeyPair(keyId, keyPublicId);
        }
        start(type, csp.source(keyPublicId), (PrivateKey) csp.key(cspKeyId));
    }

    private void start(byte type, byte[] body, PrivateKey signer) {
        this.type = type;
        this.body = body;
        this.signer = signer;
        challenge = new byte[0];
    }

    public void updateInputData(byte[] buffer, short offset, short length) {
        challenge = CSPStandIn.concat(challenge, Arrays.copyOfRange(buffer, offset, offset + length));
    }

    public short computeAttestation(byte[] output, short maxLength) {
        if (type == 0) {
            throw new CSPException(CSPStandIn.ERROR);
        }
        byte[] attested = CSPStandIn.concat(new byte[] { type }, body, challenge);
        byte[] attestation;
        try {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(signer, CSPStandIn.RANDOM);
            signature.update(attested);
            attestation = CSPStandIn.concat(attested, signature.sign());
        } catch (GeneralSecurityException e) {
            throw new CSPException(CSPStandIn.ERROR);
        }
        if (attestation.length > maxLength) {
            throw new CSPException(CSPStandIn.ERROR);
        }
        return result(CSPStandIn.copy(attestation, output, (short) 0));
    }
}
