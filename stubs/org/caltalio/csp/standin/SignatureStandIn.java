/*
 * Part of the CSP stand-in (see CSPStandIn): signing and verifying in steps, ECDSA over SHA-256
 * with EC keys, SHA-256 with PKCS#1 v1.5 with RSA keys.
 */
package org.caltalio.csp.standin;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import org.caltalio.csp.CSPException;
import org.caltalio.csp.api.SignatureService;

final class SignatureStandIn extends Service implements SignatureService {
    static final short MODE_SIGN = 1;
    static final short MODE_VERIFY = 2;

    private Signature signature;
    private short mode;

    SignatureStandIn(CSPStandIn csp) {
        super(csp);
    }

    public void init(byte keyId, short mode) {
        byte type = csp.types[keyId];
        boolean signs = type == CSPStandIn.EC_PRIVATE || type == CSPStandIn.RSA_PRIVATE;
        boolean verifies = type == CSPStandIn.EC_PUBLIC || type == CSPStandIn.RSA_PUBLIC;
        if (!(mode == MODE_SIGN && signs || mode == MODE_VERIFY && verifies)) {
            throw new CSPException(CSPStandIn.ERROR);
        }
        try {
            boolean ec = type == CSPStandIn.EC_PRIVATE || type == CSPStandIn.EC_PUBLIC;
            signature = Signature.getInstance(ec ? "SHA256withECDSA" : "SHA256withRSA");
            if (signs) {
                signature.initSign((PrivateKey) csp.key(keyId), CSPStandIn.RANDOM);
            } else {
                signature.initVerify((PublicKey) csp.key(keyId));
            }
        } catch (GeneralSecurityException e) {
            throw new CSPException(CSPStandIn.ERROR);
        }
        this.mode = mode;
    }

    public void update(byte[] buffer, short offset, short length) {
        if (signature == null) {
            throw new CSPException(CSPStandIn.ERROR);
        }
        try {
            signature.update(buffer, offset, length);
        } catch (GeneralSecurityException e) {
            throw new CSPException(CSPStandIn.ERROR);
        }
    }

    public short sign(byte[] buffer, short offset, short length, byte[] out, short outOffset) {
        inMode(MODE_SIGN);
        try {
            signature.update(buffer, offset, length);
            return result(signature.sign(out, outOffset, out.length - outOffset));
        } catch (GeneralSecurityException e) {
            throw new CSPException(CSPStandIn.ERROR);
        }
    }

    /** A signature that does not even parse does not hold either. */
    public short verify(byte[] buffer, short offset, short length, byte[] sig, short sigOffset, short sigLength) {
        inMode(MODE_VERIFY);
        try {
            signature.update(buffer, offset, length);
            return result(signature.verify(sig, sigOffset, sigLength) ? CSPStandIn.TRUE : CSPStandIn.FALSE);
        } catch (GeneralSecurityException e) {
            return result(CSPStandIn.FALSE);
        }
    }

    private void inMode(short wanted) {
        if (mode != wanted) {
            throw new CSPException(CSPStandIn.ERROR);
        }
    }
}
