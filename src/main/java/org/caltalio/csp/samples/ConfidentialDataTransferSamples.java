package org.caltalio.csp.samples;

import javacard.framework.AID;
import javacard.framework.JCSystem;

import org.caltalio.GPRegistryEntry;
import org.caltalio.GPSystem;
import org.caltalio.GlobalService;
import org.caltalio.csp.api.CSP;
import org.caltalio.csp.api.ConfidentialDataTransferService;

/**
 * A set of samples that describes how to use the confidential data transfer service
 */
public class ConfidentialDataTransferSamples {

    /**
     * Instructions supported by the sample applet
     */
    static final byte INS_AUTHENTICATE = 1;
    /**
     * Instruction codes count up from INS_AUTHENTICATE: 1 to 4.
     */
    static final byte INS_TERMINATE = INS_AUTHENTICATE + 1;
    static final byte INS_IMPORT_DATA = INS_TERMINATE + 1;
    static final byte INS_EXPORT_DATA = INS_IMPORT_DATA + 1;

    /**
     * PIN ID's
     */
    static final byte PACE_PIN_ID = 1;

    /**
     * {@link Key} ID's
     */
    static final byte TA_AT_CERT_ID = 2;
    /**
     * TA_AT_CERT_ID is 2, so these key IDs continue with 3 and 4.
     */
    static final byte CA2_KEY_ID = 3;
    static final byte STORAGE_KEY_ID = 4;

    static byte ins = 0; // Set by sample applet
    static byte[] CSP_AID_DATA = new byte[0];

    static byte[] inputBuffer = new byte[0]; // Set by sample applet
    static byte[] apduData = new byte[0];
    static byte[] responseAPDU = new byte[0];
    static byte[] confidentialData = new byte[0];
    static byte[] responseBuffer = new byte[0];
    static byte[] outputBuffer = new byte[0];
    static short inputLen = 0; // Set by sample applet
    static short apduLen;
    static short confidentialLen;
    static short responseLen;
    static short outputLen;

    /**
     * Makes the transfer service and initialises it with the PIN and three key IDs before running
     * the step chosen by ins; ins 2 only resets the security state.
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

        // ConfidentialDataTransferCommand capabilities
        byte confidentialDataTransferCommandCapabilities = (byte) 0x12;

        // Get the confidential data transfer service instance
        ConfidentialDataTransferService confidentialService = csp.makeConfidentialDataTransferService(confidentialDataTransferCommandCapabilities);

        // Initialize the PIN that will be used for the PACE protocol
        confidentialService.init(PACE_PIN_ID);

        // Initialize the public key corresponding to the TA AT certificate that will be used for the cryptographic mechanisms
        confidentialService.init(TA_AT_CERT_ID);

        // Initialize the CA2 key that will be used for the cryptographic mechanisms
        confidentialService.init(CA2_KEY_ID);

        // Initialize the storage key that will be used for the cryptographic mechanisms
        confidentialService.init(STORAGE_KEY_ID);

        switch (ins) {
        // Authentication unwraps the command, processes it, and then wraps the response; outputLen
        // comes from initWrap, not from wrap, whose return value is discarded.
        case INS_AUTHENTICATE:
            // Initialize APDU unwrap
            confidentialService.initUnwrap();

            // Unwrap the command APDU
            apduLen = confidentialService.unwrap(inputBuffer, (short) 0, inputLen, apduData, (short) 0);

            // Confidential data has been authenticated
            confidentialService.assertSensitiveResult(apduLen);

            // Get the response
            responseLen = confidentialService.processSecurity(apduData, (short) 0, apduLen, responseAPDU, (short) 0);

            // Initialize APDU wrap
            outputLen = confidentialService.initWrap(responseLen);

            // Wrap the response APDU
            confidentialService.wrap(responseAPDU, (short) 0, responseLen, outputBuffer, (short) 0);

            // Confidential data has been authenticated
            confidentialService.assertSensitiveResult(outputLen);
            break;
        case INS_TERMINATE:
            confidentialService.resetSecurity();
            break;
        // Import unwraps in confidential mode but wraps the reply in plain mode; export below does
        // the reverse.
        case INS_IMPORT_DATA:
            // Initialize confidential APDU unwrap
            confidentialService.initConfidentialUnwrap();

            // Unwrap the command APDU
            confidentialLen = confidentialService.confidentialUnwrap(inputBuffer, (short) 0, inputLen, confidentialData, (short) 0);

            // Confidential data has been authenticated
            confidentialService.assertSensitiveResult(confidentialLen);

            // Initialize APDU wrap
            outputLen = confidentialService.initWrap(confidentialLen);

            // Wrap the response APDU
            confidentialService.wrap(confidentialData, (short) 0, confidentialLen, outputBuffer, (short) 0);

            // Confidential data has been authenticated
            confidentialService.assertSensitiveResult(outputLen);
            break;
        case INS_EXPORT_DATA:
            // Initialize APDU unwrap
            confidentialService.initUnwrap();

            // Unwrap the command APDU
            confidentialLen = confidentialService.unwrap(inputBuffer, (short) 0, inputLen, confidentialData, (short) 0);

            // Confidential data has been authenticated
            confidentialService.assertSensitiveResult(confidentialLen);

            // Initialize confidential APDU wrap
            outputLen = confidentialService.initConfidentialWrap(confidentialLen);

            // Wrap the response APDU
            confidentialService.confidentialWrap(confidentialData, (short) 0, confidentialLen, outputBuffer, (short) 0);

            // Confidential data has been authenticated
            confidentialService.assertSensitiveResult(outputLen);
            break;
        default:
            break;
        }
    }
}
