package org.caltalio.csp.samples;

import javacard.framework.AID;
import javacard.framework.JCSystem;
import javacard.framework.SensitiveArrays;

import org.caltalio.GPRegistryEntry;
import org.caltalio.GPSystem;
import org.caltalio.GlobalService;
import org.caltalio.csp.api.CSP;
import org.caltalio.csp.api.CipherService;

/**
 * A set of samples that describes how to use the cipher service
 */
public class CipherServiceSamples {

    /**
     * Instructions supported by the sample applet
     */
    static final byte ENCRYPT_INIT = 1;
    /**
     * Instruction codes count up from ENCRYPT_INIT: 1 to 3 for encryption and 4 to 6 for
     * decryption.
     */
    static final byte ENCRYPT_UPDATE = ENCRYPT_INIT + 1;
    static final byte ENCRYPT_DOFINAL = ENCRYPT_UPDATE + 1;
    static final byte DECRYPT_INIT = ENCRYPT_DOFINAL + 1;
    static final byte DECRYPT_UPDATE = DECRYPT_INIT + 1;
    static final byte DECRYPT_DOFINAL = DECRYPT_UPDATE + 1;

    /**
     * {@link Key} resources ID's
     */
    static final byte AES_KEY_ID = 1;
    static final byte RSA_KEY_ID = AES_KEY_ID + 1;

    /**
     * Each call runs a single step, so init, updates and doFinal must arrive in that order across
     * separate calls.
     */
    static byte ins = ENCRYPT_INIT; // Set by sample applet
    static byte[] CSP_AID_DATA = new byte[0]; // Set by sample applet

    static byte[] input = new byte[0]; // Set by sample applet
    static byte[] encryptedData = new byte[0]; // Set by sample applet
    static byte[] decryptedData = new byte[0]; // Set by sample applet
    /**
     * These offsets are the running write positions in the output arrays, reset to 0 by the init
     * cases and advanced by len after each step.
     */
    static short encryptedOffset; // Set by sample applet
    static short decryptedOffset; // Set by sample applet
    static short len; // Set by sample applet
    static short offset = 5; // Set by sample applet
    static short size; // Set by sample applet

    // Made once and kept, so that the state set by an init step serves the steps after it.
    static CipherService encryptionService;
    static CipherService decryptionService;

    /**
     * Two cipher services, one for encryption and one for decryption, are made on the first call
     * and kept, so that each operation's state survives between calls.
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

        // Get 2 cipher service instances
        if (encryptionService == null) {
            encryptionService = csp.makeCipherService();
            decryptionService = csp.makeCipherService();
        }

        switch (ins) {
        case ENCRYPT_INIT:
            // Initialize the encryption
            encryptionService.init(AES_KEY_ID, (short) 2);

            // Put the encrypted out into an applet buffer. Here we put the encrypted data at offset 0 of the applet buffer and store the offset to eventually call doFinal
            encryptedOffset = 0;
            break;
        case ENCRYPT_UPDATE:
            // Update the encryption
            // Please note that the buffer is an output of the function
            len = encryptionService.update(input, (short) 0, (short) input.length, encryptedData, encryptedOffset);

            // Tell the Agent that the output buffer now contains sensitive data
            encryptionService.assertSensitiveResult(len);
            // Advancing by len makes the next update or doFinal append directly after this chunk,
            // for example 16 then 32 after two 16 byte blocks.
            encryptedOffset += len;

            // Confirm that the integrity property is retained
            SensitiveArrays.assertIntegrity(encryptedData);
            break;
        case ENCRYPT_DOFINAL:
            // Complete the encryption
            // Please note that the buffer is an output of the function
            len = encryptionService.doFinal(input, (short) 0, (short) input.length, encryptedData, encryptedOffset);

            // Tell the Agent that the output buffer now contains sensitive data
            encryptionService.assertSensitiveResult(len);
            encryptedOffset += len;

            // Confirm that the integrity property is retained
            SensitiveArrays.assertIntegrity(encryptedData);
            break;
        case DECRYPT_INIT:
            // Initialize the decryption
            decryptionService.init(RSA_KEY_ID, (short) 1);

            // Put the decrypted out into an applet buffer. Here we put the decrypted data at offset 0 of the applet buffer and store the offset to eventually call doFinal
            decryptedOffset = 0;
            break;
        // Decryption checks integrity both before and after declaring the result sensitive, which
        // encryption does not.
        case DECRYPT_UPDATE:
            // Update the decryption
            // Please note that the buffer is an output of the function
            len = decryptionService.update(input, (short) 0, (short) input.length, decryptedData, decryptedOffset);

            // Confirm that the integrity property is retained
            SensitiveArrays.assertIntegrity(decryptedData);

            // Tell the Agent that the output buffer now contains sensitive data
            decryptionService.assertSensitiveResult(len);
            decryptedOffset += len;

            // Confirm that the integrity property is retained
            SensitiveArrays.assertIntegrity(decryptedData);
            break;
        case DECRYPT_DOFINAL:
            // Complete the decryption
            // Please note that the buffer is an output of the function
            len = decryptionService.doFinal(input, (short) 0, (short) input.length, decryptedData, decryptedOffset);

            // Confirm that the integrity property is retained
            SensitiveArrays.assertIntegrity(decryptedData);

            // Tell the Agent that the output buffer now contains sensitive data
            decryptionService.assertSensitiveResult(len);
            decryptedOffset += len;

            // Confirm that the integrity property is retained
            SensitiveArrays.assertIntegrity(decryptedData);
            break;
        default:
            break;
        }
    }
}
