/*
 * Runs the certificate (0x04) and offloading (0x08) samples through a Card. An import sends its
 * parts in the order of steps 1, 2 and 3, and export() reads them back. Each test then compares
 * the bytes that come back with the bytes that went in.
 */
package org.caltalio.csp.samples;

import static org.caltalio.csp.samples.Card.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.caltalio.csp.CSPException;
import org.junit.jupiter.api.Test;

/**
 * Certificate and offloading samples: import and export in steps.
 */
class ManageSamplesTest {
    static final byte[] CERTIFICATE = "a certificate that takes more than one chunk".getBytes();
    static final byte[] VALUE = "0123456789abcdef".getBytes();
    final Card card = new Card();

    /** Export init, then 16-byte steps: what the steps answer, as long as init said. */
    byte[] export(int p1) {
        // The first two bytes of step 4's answer, read big-endian, give the total length to
        // collect.
        int length = ByteBuffer.wrap(card.run(p1, 4)).getShort();
        byte[] out = new byte[0];
        // The test is strictly greater, so step 6 always fetches the last 1 to 16 bytes, or
        // nothing when the length is 0. For the 44-byte certificate at 16 bytes a step, 44 and
        // then 28 remaining take step 5, and the last 12 take step 6.
        while (length - out.length > 16) {
            out = join(out, ok(card.send(p1, 5, new byte[0], 16)));
        }
        out = join(out, ok(card.send(p1, 6, new byte[0], 16)));
        assertEquals(length, out.length);
        return out;
    }

    @Test
    void certificateImportsInStepsThenExportsTheSameBytes() {
        card.run(0x04, 1);
        card.run(0x04, 2, Arrays.copyOf(CERTIFICATE, 20));
        card.run(0x04, 3, Arrays.copyOfRange(CERTIFICATE, 20, CERTIFICATE.length));
        assertArrayEquals(CERTIFICATE, export(0x04));
    }

    @Test
    void offloadingExportsAResourceAndImportsItBack() {
        card.store(1, SECRET, VALUE);
        card.store(2, SECRET, "fedcba9876543210".getBytes());
        // Both 16-byte secrets give 32 bytes, and exporting again at the end must give these same
        // bytes.
        byte[] blob = export(0x08);
        assertEquals(32, blob.length);
        // Empties resource 1, so only the import can bring VALUE back into it.
        card.store(1, SECRET);
        card.run(0x08, 1);
        card.run(0x08, 2, Arrays.copyOf(blob, 10));
        card.run(0x08, 3, Arrays.copyOfRange(blob, 10, 32));
        assertArrayEquals(new byte[] { SET }, card.state(1));
        assertArrayEquals(VALUE, card.csp.values[1]);
        assertArrayEquals(blob, export(0x08));
    }

    @Test
    void stepsNeedAnInitAndAnImportMustDecrypt() {
        card.store(2, SECRET, VALUE);
        assertThrows(CSPException.class, () -> card.csp.getCertificateService().updateManage(VALUE, (short) 0, (short) 4));
        card.run(0x08, 1);
        // A last part that no export produced ends in status 0x6F00, and the service then refuses
        // a further step.
        assertEquals(0x6F00, card.send(0x08, 3, VALUE, 256).getSW());
        assertThrows(CSPException.class, () -> card.csp.getOffloadingService().manage(VALUE, (short) 0, (short) 16));
    }
}
