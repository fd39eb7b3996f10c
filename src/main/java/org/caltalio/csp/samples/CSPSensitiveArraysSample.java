package org.caltalio.csp.samples;

import javacard.framework.AID;
import javacard.framework.JCSystem;
import javacard.framework.SensitiveArrays;
import javacard.framework.Util;

import org.caltalio.GPRegistryEntry;
import org.caltalio.GPSystem;
import org.caltalio.GlobalService;
import org.caltalio.csp.CSPSensitiveArrays;
import org.caltalio.csp.api.CSP;
import org.caltalio.csp.api.SignatureService;

/**
 * A set of sample showing how to use the CSPSensitiveArrays class
 */
public class CSPSensitiveArraysSample {

    static final byte SIG_KEY_ID = 1;
    static byte[] CSP_AID_DATA = new byte[0]; // Set by sample applet

    static byte[] apduBuffer = new byte[0]; // Set by sample applet
    static byte[] sensitiveArray = new byte[0];
    static short outputLength = 0;

    /**
     * Shows both ways to obtain an integrity sensitive array: a CSP view over apduBuffer, then a
     * standard sensitive array filled by copying.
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

        // Make a CSP sensitive array with a length of 255 bytes using apduBuffer as the backing array
        sensitiveArray = CSPSensitiveArrays.makeIntegritySensitiveArrayView(apduBuffer, (short) 0, (short) 255, csp);

        SignatureService signatureService = csp.makeSignatureService();

        // Sign the data
        signatureService.init(SIG_KEY_ID, (short) 1);
        // Input and output share one array: bytes 0 to 49 are signed and the signature is written
        // from offset 50, so the 255 byte view must fit 50 plus the signature length.
        outputLength = signatureService.sign(sensitiveArray, (short) 0, (short) 50, sensitiveArray, (short) 50);

        // Confirm that the integrity property is retained
        SensitiveArrays.assertIntegrity(sensitiveArray);

        // Make a standard sensitive array
        sensitiveArray = (byte[]) SensitiveArrays.makeIntegritySensitiveArray(JCSystem.ARRAY_TYPE_BYTE, (byte) 2, (short) 100);

        // Copy data from APDU buffer into the sensitive array
        Util.arrayCopy(apduBuffer, (short) 0, sensitiveArray, (short) 0, (short) 50);

        // A fresh signature service is made for the second array instead of reusing the first one.
        signatureService = csp.makeSignatureService();

        // Initialize the signature
        signatureService.init(SIG_KEY_ID, (short) 1);

        // Confirm that the integrity property is retained
        SensitiveArrays.assertIntegrity(sensitiveArray);
    }
}
