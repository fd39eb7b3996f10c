package org.caltalio.csp.samples;

import javacard.framework.AID;
import javacard.framework.JCSystem;
import javacard.framework.SensitiveArrays;

import org.caltalio.GPRegistryEntry;
import org.caltalio.GPSystem;
import org.caltalio.GlobalService;
import org.caltalio.csp.api.CSP;
import org.caltalio.csp.api.KeyService;

/**
 * A set of samples that describes how to use the key service
 */
public class KeyServiceSamples {

    /**
     * Instructions supported by the sample applet
     */
    static final byte GENERATE_KEY_PAIR = 1;
    /**
     * Instruction codes count up from GENERATE_KEY_PAIR: 1 to 6.
     */
    static final byte RE_GENERATE_CIPHER_KEY = GENERATE_KEY_PAIR + 1;
    static final byte DERIVE_CIPHER_KEY = RE_GENERATE_CIPHER_KEY + 1;
    static final byte ECKA_DH_KEY_AGREEMENT = DERIVE_CIPHER_KEY + 1;
    static final byte ECKA_EG_KEY_AGREEMENT_INITIATION = ECKA_DH_KEY_AGREEMENT + 1;
    static final byte ECKA_EG_KEY_AGREEMENT_RESPONSE = ECKA_EG_KEY_AGREEMENT_INITIATION + 1;

    /**
     * {@link BigInteger} resources ID's
     */
    static final byte SHARED_SECRET_ID = 1;

    /**
     * {@link Key} resources ID's
     */
    static final byte CIPHER_KEY_ID = SHARED_SECRET_ID + 1;
    static final byte STATIC_KEY_ID = CIPHER_KEY_ID + 1;
    static final byte STATIC_KEY_ID_PUBLIC = STATIC_KEY_ID + 1;
    static final byte EPHEMERAL_KEY_ID = STATIC_KEY_ID_PUBLIC + 1;
    static final byte REMOTE_KEY_ID_PUBLIC = EPHEMERAL_KEY_ID + 1;
    static final byte EPHEMERAL_KEY_ID_PUBLIC = REMOTE_KEY_ID_PUBLIC + 1;

    static byte ins = 0; // Set by sample applet
    static byte[] CSP_AID_DATA = new byte[0]; // Set by sample applet

    static byte[] derivationData = new byte[0]; // Set by sample applet
    static byte[] publicKeyData = new byte[0]; // Set by sample applet

    /**
     * Runs one key operation chosen by ins; each case first clears any target whose state is not 1
     * before writing it.
     */
    public static void sample() {
        // Get the AID of the CSP service instance
        AID cspAID = JCSystem.lookupAID(CSP_AID_DATA, (short) 0, (byte) CSP_AID_DATA.length);

        // Get the global service corresponding to the CSP AID
        GlobalService cspGlobalService = GPSystem.getService(cspAID, (short) 0x8B00);

        // Get the AID of the client application instance
        AID clientAID = JCSystem.getAID();

        // Get the client aplication registry entry
        GPRegistryEntry clientRegistryEntry = GPSystem.getRegistryEntry(clientAID);

        // Get the CSP from the global service
        CSP csp = (CSP) cspGlobalService.getServiceInterface(clientRegistryEntry, (short) 0x8B00, null, (short) 0, (short) 0);

        // Get the key service instance
        KeyService keyService = csp.getKeyService();

        switch (ins) {
        case GENERATE_KEY_PAIR:
            // Clear the key and associated public key depending on their current state
            if (keyService.getState(EPHEMERAL_KEY_ID) != 1) {
                keyService.clear(EPHEMERAL_KEY_ID);
            }
            if (keyService.getState(EPHEMERAL_KEY_ID_PUBLIC) != 1) {
                keyService.clear(EPHEMERAL_KEY_ID_PUBLIC);
            }

            // Generate a new key from the key pair considering the standard JavaCard cryptographic algorithm attached to it
            keyService.generate(EPHEMERAL_KEY_ID);

            // Compute the public key from the key pair
            keyService.computePublicKey(EPHEMERAL_KEY_ID, EPHEMERAL_KEY_ID_PUBLIC);
            break;
        case RE_GENERATE_CIPHER_KEY:
            // Clear the symmetric key depending on its current state
            if (keyService.getState(CIPHER_KEY_ID) != 1) {
                keyService.clear(CIPHER_KEY_ID);
            }

            // Generate a new key considering the standard JavaCard cryptographic algorithm attached to it
            keyService.generate(CIPHER_KEY_ID);
            break;
        case DERIVE_CIPHER_KEY:
            // Clear the symmetric key depending on its current state
            if (keyService.getState(CIPHER_KEY_ID) != 1) {
                keyService.clear(CIPHER_KEY_ID);
            }

            // Demonstrate that from a shared secret, we can deduce a symmetric key
            // Note the CPS takes care of locking the shared secret so that the symmetric key generated from the shared secret is sensitive as well
            // Please note that the CipherKeyID can be equal to SHARED_SECRET_ID
            keyService.derive(SHARED_SECRET_ID, CIPHER_KEY_ID, derivationData, (short) 0, (short) derivationData.length);

            // Confirm that the integrity property is retained
            SensitiveArrays.assertIntegrity(derivationData);
            break;
        case ECKA_DH_KEY_AGREEMENT:
            // Clear the shared secret depending on its current state
            if (keyService.getState(SHARED_SECRET_ID) != 1) {
                keyService.clear(SHARED_SECRET_ID);
            }

            // Compute the shared secret considering 2 ffdh keys
            // Note the CPS takes care of locking the shared secret since it is computed from a sensitive key
            keyService.computeSharedSecret(STATIC_KEY_ID, REMOTE_KEY_ID_PUBLIC, SHARED_SECRET_ID);
            break;
        case ECKA_EG_KEY_AGREEMENT_INITIATION:
            // Clear the ephemeral key pair and the shared secret depending on their current state
            if (keyService.getState(EPHEMERAL_KEY_ID) != 1) {
                keyService.clear(EPHEMERAL_KEY_ID);
            }
            if (keyService.getState(EPHEMERAL_KEY_ID_PUBLIC) != 1) {
                keyService.clear(EPHEMERAL_KEY_ID_PUBLIC);
            }
            if (keyService.getState(SHARED_SECRET_ID) != 1) {
                keyService.clear(SHARED_SECRET_ID);
            }

            // Generate an ECKA EG ephemeral key pair from the standard JavaCard cryptographic algorithm attached to the ephemeral key pair that would be sent as part of an external authentication response
            keyService.generateKeyPair(EPHEMERAL_KEY_ID, EPHEMERAL_KEY_ID_PUBLIC);

            // Compute the shared secret considering the static key pair and the ephemeral public key
            // Note the CPS takes care of locking the shared secret since it is computed from a sensitive key
            keyService.computeSharedSecret(EPHEMERAL_KEY_ID, STATIC_KEY_ID_PUBLIC, SHARED_SECRET_ID);
            break;
        case ECKA_EG_KEY_AGREEMENT_RESPONSE:
            // We suppose that we already received a command from the client
            short publicKeyLength = publicKeyData[0];

            // Clear the remote public key and the shared secret depending on their current state
            if (keyService.getState(REMOTE_KEY_ID_PUBLIC) != 1) {
                keyService.clear(REMOTE_KEY_ID_PUBLIC);
            }
            if (keyService.getState(SHARED_SECRET_ID) != 1) {
                keyService.clear(SHARED_SECRET_ID);
            }

            // Set up a TLV representation to exchange the public part of the remote ephemeral key
            keyService.initManage(REMOTE_KEY_ID_PUBLIC, (byte) 1);

            // Set the buffer that contains the TLV
            // Note that the integrity property is retained
            keyService.manage(publicKeyData, (short) 1, publicKeyLength);

            // Confirm that the integrity property is retained
            SensitiveArrays.assertIntegrity(publicKeyData);

            // Compute the shared secret considering the static key pair and the ephemeral public key
            // Note the CPS takes care of locking the shared secret since it is computed from a sensitive key
            keyService.computeSharedSecret(STATIC_KEY_ID, REMOTE_KEY_ID_PUBLIC, SHARED_SECRET_ID);
            break;
        default:
            break;
        }
    }
}
