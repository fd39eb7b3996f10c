package org.caltalio.csp.samples;

import javacard.framework.AID;
import javacard.framework.JCSystem;

import org.caltalio.GPRegistryEntry;
import org.caltalio.GPSystem;
import org.caltalio.GlobalService;
import org.caltalio.csp.api.CSP;
import org.caltalio.csp.api.CipherService;
import org.caltalio.csp.api.KeyService;
import org.caltalio.csp.api.PasswordService;
import org.caltalio.csp.api.SignatureService;

/**
 * A set of samples that describes services exposed by the CSP
 */
public class CSPSamples {

    /**
     * Standard JavaCard ID's (pin, keys, BigInteger, etc.)
     */
    static final byte MY_PIN_ID = 1;
    /**
     * These IDs are consecutive from MY_PIN_ID, so this is 2 and the next is 3.
     */
    static final byte SIG_PRIVATE_KEY_ID = MY_PIN_ID + 1;
    static final byte CIPHER_PUBLIC_KEY_ID = SIG_PRIVATE_KEY_ID + 1;

    static byte pinLength = 0; // Set by sample applet
    static byte[] CSP_AID_DATA = new byte[0]; // Set by sample applet

    static byte[] pinBuffer = new byte[0]; // Set by sample applet
    static byte[] data = new byte[0]; // Set by sample applet
    static byte[] output = new byte[0]; // Set by sample applet
    static short outputLength;
    static short pinOffset = 0; // Set by sample applet

    /**
     * Walks the CSP services in turn: password and key state queries, a PIN check, a signature
     * over data and an encryption of data, with each result overwriting outputLength.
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

        PasswordService pwdService = csp.getPasswordService();
        KeyService keyService = csp.getKeyService();
        SignatureService sigService = csp.makeSignatureService();
        CipherService cipherService = csp.makeCipherService();

        // State service API
        pwdService.getState(MY_PIN_ID);
        // The return values of these state queries are discarded; the calls only show the API.
        pwdService.getMaxSize(MY_PIN_ID);
        keyService.getSize(CIPHER_PUBLIC_KEY_ID);

        // Password service API
        pwdService.check(MY_PIN_ID, pinBuffer, pinOffset, pinLength);
        // The authenticated check compares against one specific short code; any other returned
        // value counts as not authenticated, and the branch is empty either way.
        if (pwdService.isAuthenticated(MY_PIN_ID) == 0x7878) {
        }

        // Sign Data
        sigService.init(SIG_PRIVATE_KEY_ID, (short) 1);
        // Signs the whole of data into output from offset 0, so output must hold the full
        // signature.
        outputLength = sigService.sign(data, (short) 0, (short) data.length, output, (short) 0);

        // Encrypt
        cipherService.init(CIPHER_PUBLIC_KEY_ID, (short) 2);
        outputLength = cipherService.doFinal(data, (short) 0, (short) data.length, output, (short) 0);
    }
}
