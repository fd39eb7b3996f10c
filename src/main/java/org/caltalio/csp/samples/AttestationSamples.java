package org.caltalio.csp.samples;

import javacard.framework.AID;
import javacard.framework.JCSystem;
import javacard.framework.SensitiveArrays;

import org.caltalio.GPRegistryEntry;
import org.caltalio.GPSystem;
import org.caltalio.GlobalService;
import org.caltalio.csp.api.AttestationService;
import org.caltalio.csp.api.CSP;
import org.caltalio.csp.api.CounterService;

/**
 * A set of samples that describes how to use the attestation service
 */
public class AttestationSamples {

    /**
     * Instructions supported by the sample applet
     */
    static final byte PLATFORM_ATTESTATION = 1;
    /**
     * The instruction codes run consecutively from PLATFORM_ATTESTATION, so this is 2, then 3, 4
     * and 5; inserting a constant shifts every later value the applet sends.
     */
    static final byte CONFIG_ATTESTATION = PLATFORM_ATTESTATION + 1;
    static final byte COUNTER_VALUE_ATTESTATION = CONFIG_ATTESTATION + 1;
    static final byte POP_ATTESTATION = COUNTER_VALUE_ATTESTATION + 1;
    static final byte KEY_GENERATION_WITH_ATTESTATION = POP_ATTESTATION + 1;

    /**
     * {@link BigInteger} resources ID's
     */
    static final byte COUNTER_ID = 0;

    /**
     * {@link Key} resources ID's
     */
    static final byte CSP_KEY_ID = 1;
    static final byte CSP_KEY_ID_PUBLIC = 2;
    static final byte KEY_ID = 3;
    static final byte KEY_ID_PUBLIC = 4;

    /**
     * Selects the switch case below; a value outside 1 to 5 falls to the default and produces no
     * attestation while leaving outputLength unchanged.
     */
    static byte ins = 0; // Set by sample applet
    static byte[] CSP_AID_DATA = new byte[0]; // Set by sample applet
    static byte[] challenge = new byte[0]; // Set by sample applet

    /**
     * computeAttestation is given the whole array length as its limit, so this buffer must be
     * sized by the caller; the initial empty array leaves no room.
     */
    static byte[] outputBuffer = new byte[0]; // Set by sample applet
    static short outputLength = 0;

    /**
     * Each call resolves the CSP again from CSP_AID_DATA, then runs one attestation chosen by ins:
     * init, feed the challenge, compute into outputBuffer, declare the result sensitive, then
     * check integrity.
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

        // Get the attestation service instance
        AttestationService attestationService = csp.makeAttestationService();

        // Only the counter value case uses this service, but it is fetched on every call
        // regardless of ins.
        CounterService counterService = csp.getCounterService();

        switch (ins) {
        case PLATFORM_ATTESTATION:
            // Initialize the platform attestation
            attestationService.init(PLATFORM_ATTESTATION);

            // Update with input data
            attestationService.updateInputData(challenge, (short) 0, (short) challenge.length);

            // Generate the attested information
            outputLength = attestationService.computeAttestation(outputBuffer, (short) outputBuffer.length);

            // Tell the Agent that the output buffer now contains a platform attestation
            attestationService.assertSensitiveResult(outputLength);

            // Confirm that the integrity property is retained
            SensitiveArrays.assertIntegrity(outputBuffer);
            break;
        case CONFIG_ATTESTATION:
            // Initialize the configuration attestation
            attestationService.init(CONFIG_ATTESTATION);

            // Update with input data
            attestationService.updateInputData(challenge, (short) 0, (short) challenge.length);

            // Generate the attested information
            outputLength = attestationService.computeAttestation(outputBuffer, (short) outputBuffer.length);

            // Tell the Agent that the output buffer now contains a configuration attestation
            attestationService.assertSensitiveResult(outputLength);

            // Confirm that the integrity property is retained
            SensitiveArrays.assertIntegrity(outputBuffer);
            break;
        // The counter is incremented before init so that the attestation computed afterwards
        // covers the already incremented value.
        case COUNTER_VALUE_ATTESTATION:
            // Increment the counter value
            counterService.increment(COUNTER_ID, (short) 10);

            // Initialize the counter value attestation
            attestationService.init(COUNTER_VALUE_ATTESTATION, COUNTER_ID, (short) 1);

            // Update with input data
            attestationService.updateInputData(challenge, (short) 0, (short) challenge.length);

            // Generate the attested information
            outputLength = attestationService.computeAttestation(outputBuffer, (short) outputBuffer.length);

            // Tell the Agent that the output buffer now contains a counter attestation
            attestationService.assertSensitiveResult(outputLength);

            // Confirm that the integrity property is retained
            SensitiveArrays.assertIntegrity(outputBuffer);
            break;
        // The POP and key generation cases pass the same four key IDs, differing only in the first
        // byte given to init.
        case POP_ATTESTATION:
            // Initialize the pop attestation
            attestationService.init(POP_ATTESTATION, KEY_ID, KEY_ID_PUBLIC, CSP_KEY_ID, CSP_KEY_ID_PUBLIC);

            // Update with input data
            attestationService.updateInputData(challenge, (short) 0, (short) challenge.length);

            // Generate the attested information
            outputLength = attestationService.computeAttestation(outputBuffer, (short) outputBuffer.length);

            // Tell the Agent that the output buffer now contains a pop attestation
            attestationService.assertSensitiveResult(outputLength);

            // Confirm that the integrity property is retained
            SensitiveArrays.assertIntegrity(outputBuffer);
            break;
        case KEY_GENERATION_WITH_ATTESTATION:
            // Initialize the key generation with attestation
            attestationService.init(KEY_GENERATION_WITH_ATTESTATION, KEY_ID, KEY_ID_PUBLIC, CSP_KEY_ID,
                    CSP_KEY_ID_PUBLIC);

            // Update with input data
            attestationService.updateInputData(challenge, (short) 0, (short) challenge.length);

            // Generate the attested information
            outputLength = attestationService.computeAttestation(outputBuffer, (short) outputBuffer.length);

            // Tell the Agent that the output buffer now contains an attestation
            attestationService.assertSensitiveResult(outputLength);

            // Confirm that the integrity property is retained
            SensitiveArrays.assertIntegrity(outputBuffer);
            break;
        default:
            break;
        }
    }
}
