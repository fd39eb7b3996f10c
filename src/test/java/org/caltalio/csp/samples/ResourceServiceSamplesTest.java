/*
 * Stores transient and persistent resources, then checks that step 1 of command 0x0A empties only
 * the transient ones and step 2 empties resource 1.
 */
package org.caltalio.csp.samples;

import static org.caltalio.csp.samples.Card.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class ResourceServiceSamplesTest {
    final Card card = new Card();

    @Test
    void clearTransientEmptiesOnlyTransientResources() {
        card.store(1, SECRET | TRANSIENT, new byte[16]);
        // Not transient, so it must survive the transient clear.
        card.store(2, DATA, (byte) 5);
        card.store(3, PIN | TRANSIENT, "1234".getBytes());
        card.run(0x0A, 1);
        assertArrayEquals(new byte[] { EMPTY }, card.state(1));
        assertArrayEquals(new byte[] { SET }, card.state(2));
        assertArrayEquals(new byte[] { EMPTY }, card.state(3));
    }

    @Test
    void clearEmptiesTheSharedSecret() {
        card.store(1, SECRET, new byte[16]);
        card.run(0x0A, 2);
        assertArrayEquals(new byte[] { EMPTY }, card.state(1));
        // Clearing an already empty secret again leaves it EMPTY.
        card.run(0x0A, 2);
        assertArrayEquals(new byte[] { EMPTY }, card.state(1));
    }
}
