/*
 * Checks the attestation sample on a simulated card for types 1 to 5, each sent as P1 0x01 with
 * the type as INS and a fixed challenge as data. Each attestation must begin with the type byte, a
 * body for that type and the challenge. For types 4 and 5, the tail must be an ECDSA signature
 * that verifies under the W returned when id 1 was stored. A last test drives the CSP's
 * attestation service directly to see it refuse init with 4, computing before init, and a 20-byte
 * output.
 */
package org.caltalio.csp.samples;

import static org.caltalio.csp.samples.Card.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.caltalio.csp.CSPException;
import org.caltalio.csp.api.AttestationService;
import org.junit.jupiter.api.Test;

class AttestationSamplesTest {
    static final byte[] CHALLENGE = "challenge".getBytes();
    final Card card = new Card();

    /** The type and body that an attestation starts with, then the challenge. */
    static void assertAttests(byte[] typeAndBody, byte[] attestation) {
        byte[] expected = join(typeAndBody, CHALLENGE);
        assertArrayEquals(expected, Arrays.copyOf(attestation, expected.length));
    }

    /** Whether the signature after the type, W and the challenge verifies under w. */
    static boolean signedBy(byte[] w, byte[] attestation) throws Exception {
        // The signed part is the type byte, the 65-byte uncompressed W and the challenge, so 1 +
        // 65 + 9 = 75 bytes for this challenge; the rest of the attestation is the signature.
        int signed = 1 + 65 + CHALLENGE.length;
        return CryptoSamplesTest.verifies(w, Arrays.copyOf(attestation, signed), Arrays.copyOfRange(attestation, signed, attestation.length));
    }

    @Test
    void platformAttestsTheCspAid() {
        assertAttests(join(new byte[] { 1 }, SampleApplet.CSP_AID), card.run(0x01, 1, CHALLENGE));
    }

    @Test
    void configurationAttestsTheResourceTable() {
        card.store(3, SECRET);
        card.store(5, PIN, "1234".getBytes());
        // The body lists, for each stored id, the id, its type and its state: id 3 is an empty
        // secret and id 5 a set PIN.
        assertAttests(new byte[] { 2, 3, SECRET, EMPTY, 5, PIN, SET }, card.run(0x01, 2, CHALLENGE));
    }

    @Test
    void counterValueAttestsTheCounterTenHigher() {
        card.store(0, DATA, (byte) 0x01, (byte) 0xFA);
        // The stored counter 0x01FA is 506; ten higher is 516, or 0x0204, the body expected after
        // the type.
        assertAttests(new byte[] { 3, 0x02, 0x04 }, card.run(0x01, 3, CHALLENGE));
    }

    @Test
    void proofOfPossessionAttestsTheKeyUnderTheCspKey() throws Exception {
        byte[] cspW = card.store(1, EC_PRIVATE, (byte) 2);
        byte[] w = card.store(3, EC_PRIVATE, (byte) 4);
        byte[] attestation = card.run(0x01, 4, CHALLENGE);
        assertAttests(join(new byte[] { 4 }, w), attestation);
        assertTrue(signedBy(cspW, attestation));
    }

    @Test
    void keyGenerationAttestsANewKeyUnderTheCspKey() throws Exception {
        byte[] cspW = card.store(1, EC_PRIVATE, (byte) 2);
        byte[] old = card.store(3, EC_PRIVATE, (byte) 4);
        byte[] attestation = card.run(0x01, 5, CHALLENGE);
        // Byte 4, given when the private key was stored at id 3, names id 4 for the public half.
        // The new W is read from values[4] and must differ from the old one.
        assertAttests(join(new byte[] { 5 }, card.csp.values[4]), attestation);
        assertFalse(Arrays.equals(old, card.csp.values[4]));
        assertTrue(signedBy(cspW, attestation));
    }

    @Test
    void unknownTypesAndShortOutputsAreRefused() {
        AttestationService service = card.csp.makeAttestationService();
        assertThrows(CSPException.class, () -> service.init((byte) 4));
        assertThrows(CSPException.class, () -> service.computeAttestation(new byte[200], (short) 200));
        service.init((byte) 1);
        assertThrows(CSPException.class, () -> service.computeAttestation(new byte[200], (short) 20));
    }
}
