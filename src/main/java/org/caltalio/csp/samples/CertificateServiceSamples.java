package org.caltalio.csp.samples;

import javacard.framework.AID;
import javacard.framework.JCSystem;
import javacard.framework.SensitiveArrays;
import javacard.framework.Util;

import org.caltalio.GPRegistryEntry;
import org.caltalio.GPSystem;
import org.caltalio.GlobalService;
import org.caltalio.csp.api.CSP;
import org.caltalio.csp.api.CertificateService;

/**
 * A set of samples that describes how to use the certificate service
 */
public class CertificateServiceSamples {

    /**
     * Instructions supported by the sample applet
     */
    static final byte IMPORT_INIT = 1;
    /**
     * The instruction codes count up from IMPORT_INIT: 1 to 3 for import and 4 to 6 for export.
     */
    static final byte IMPORT_UPDATE = IMPORT_INIT + 1;
    static final byte IMPORT_DOFINAL = IMPORT_UPDATE + 1;
    static final byte EXPORT_INIT = IMPORT_DOFINAL + 1;
    static final byte EXPORT_UPDATE = EXPORT_INIT + 1;
    static final byte EXPORT_DOFINAL = EXPORT_UPDATE + 1;

    /**
     * {@link Key} resource ID's
     */
    static final byte TA_AT_CERT_ID = 1;

    /**
     * Each call runs a single step, so the applet must send init, then any updates, then dofinal,
     * in order across separate calls.
     */
    static byte ins = IMPORT_INIT; // Set by sample applet
    static byte[] CSP_AID_DATA = new byte[0]; // Set by sample applet

    static byte[] inBuffer = new byte[0]; // Set by sample applet
    static byte[] outBuffer = new byte[0]; // Set by sample applet

    static short certificateLength; // Set by sample applet
    static short len; // Set by sample applet
    /**
     * Export data starts at outOffset; in EXPORT_INIT the two byte certificate length is written
     * at this offset, so it must be at least 2 bytes before the end of outBuffer.
     */
    static short outOffset = 5; // Set by sample applet
    static short outLen = 0; // Set by sample applet

    /**
     * Runs one step of a multi-call certificate import or export, chosen by ins.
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

        // Get the certificate service instance
        CertificateService certificateService = csp.getCertificateService();

        // The values set here (len, certificateLength) stay in static fields between calls for the
        // applet to read.
        switch (ins) {
        case IMPORT_INIT:
            // Initialize the import of a certificate
            certificateService.initManage(TA_AT_CERT_ID, (byte) 3, (short) 0);
            break;
        // The update and dofinal import steps check integrity on inBuffer before declaring the
        // result sensitive.
        case IMPORT_UPDATE:
            // Update the import of a certificate
            len = certificateService.updateManage(inBuffer, (short) 0, (short) inBuffer.length);

            // Confirm that the integrity property is retained
            SensitiveArrays.assertIntegrity(inBuffer);

            // Tell the Agent that the input buffer now contains certificate
            certificateService.assertSensitiveResult(len);
            break;
        case IMPORT_DOFINAL:
            // Manage the certificate
            len = certificateService.manage(inBuffer, (short) 0, (short) inBuffer.length);

            // Confirm that the integrity property is retained
            SensitiveArrays.assertIntegrity(inBuffer);

            // Tell the Agent that the input buffer now contains certificate
            certificateService.assertSensitiveResult(len);
            break;
        case EXPORT_INIT:
            // Initialize the export of a certificate
            certificateService.initManage(TA_AT_CERT_ID, (byte) 4, (short) 0);

            // Get the managed certificate length to reserve space on the applet buffer to receive the certificate
            // Please note that the certificate length is an output of the function
            certificateLength = certificateService.getManagedLength(TA_AT_CERT_ID);

            // Reserve space for the length (here we use 2 bytes)
            Util.setShort(outBuffer, outOffset, certificateLength);
            // EXPORT_UPDATE and EXPORT_DOFINAL write from the same outOffset, so the update
            // overwrites the two length bytes unless the applet moves outOffset first.
            break;
        case EXPORT_UPDATE:
            // Update the export of a certificate
            len = certificateService.updateManage(outBuffer, outOffset, outLen);

            // Tell the Agent that the output buffer now contains certificate
            certificateService.assertSensitiveResult(len);
            break;
        case EXPORT_DOFINAL:
            // Manage the certificate
            len = certificateService.manage(outBuffer, outOffset, outLen);

            // Tell the Agent that the output buffer now contains certificate
            certificateService.assertSensitiveResult(len);
            break;
        default:
            break;
        }
    }
}
