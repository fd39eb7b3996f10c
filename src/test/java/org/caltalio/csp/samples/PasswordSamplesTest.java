/*
 * Stores PIN 1 and PUK 2 before each test, then runs the PIN samples as command 0x09 with the step
 * codes below. Results are checked through the CSP's isAuthenticated and through card.state, which
 * answers {state, tries left}. The last test calls the password service directly.
 */
package org.caltalio.csp.samples;

import static org.caltalio.csp.samples.Card.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.caltalio.csp.CSPException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PasswordSamplesTest {
    static final byte[] PIN_VALUE = "1234".getBytes(), PUK_VALUE = "87654321".getBytes(), NEW_PIN = "9999".getBytes();
    static final int LOGIN = 1, LOGOUT = 2, BLOCK_TEST = 3, UNBLOCK = 4, CHANGE_PIN = 5;
    final Card card = new Card();

    @BeforeEach
    void personalise() {
        card.store(1, PIN, PIN_VALUE);
        card.store(2, PIN, PUK_VALUE);
    }

    /**
     * 0x7878 is the CSP's true, and any other answer counts as false.
     */
    boolean authenticated() {
        return card.csp.isAuthenticated((byte) 1) == 0x7878;
    }

    @Test
    void loginValidatesTheRightPinAndAWrongOneSpendsATry() {
        card.run(0x09, LOGIN, PIN_VALUE);
        assertEquals(true, authenticated());
        // A right PIN keeps all 3 tries, while the wrong one below drops them to 2 and clears the
        // validation.
        assertArrayEquals(new byte[] { SET, 3 }, card.state(1));
        card.run(0x09, LOGIN, NEW_PIN);
        assertEquals(false, authenticated());
        assertArrayEquals(new byte[] { SET, 2 }, card.state(1));
    }

    @Test
    void logoutDropsTheValidation() {
        card.run(0x09, LOGIN, PIN_VALUE);
        card.run(0x09, LOGOUT);
        assertEquals(false, authenticated());
    }

    @Test
    void blockTestBlocksThePinAndABlockedPinNeverMatches() {
        card.run(0x09, BLOCK_TEST, NEW_PIN);
        // One wrong PIN through the block test takes the tries straight to 0, so even the right
        // PIN fails afterwards.
        assertArrayEquals(new byte[] { (byte) BLOCKED, 0 }, card.state(1));
        card.run(0x09, LOGIN, PIN_VALUE);
        assertEquals(false, authenticated());
    }

    @Test
    void unblockWithTheRightPukSetsTheNewPinWithAllItsTries() {
        card.run(0x09, BLOCK_TEST, NEW_PIN);
        // The data is the PUK's length, then the PUK, then the new PIN: 8, "87654321", "9999", 13
        // bytes in all.
        card.run(0x09, UNBLOCK, join(new byte[] { (byte) PUK_VALUE.length }, PUK_VALUE, NEW_PIN));
        assertArrayEquals(new byte[] { SET, 3 }, card.state(1));
        card.run(0x09, LOGIN, NEW_PIN);
        assertEquals(true, authenticated());
    }

    @Test
    void unblockWithAWrongPukLeavesThePinBlocked() {
        card.run(0x09, BLOCK_TEST, NEW_PIN);
        card.run(0x09, UNBLOCK, join(new byte[] { 4 }, PIN_VALUE, NEW_PIN));
        assertArrayEquals(new byte[] { (byte) BLOCKED, 0 }, card.state(1));
        // The failed PUK check spends one of the PUK's own tries.
        assertArrayEquals(new byte[] { SET, 2 }, card.state(2));
    }

    @Test
    void changePinAfterTheRightPinReplacesIt() {
        // The data has the same layout as unblock, with the current PIN where the PUK goes.
        card.run(0x09, CHANGE_PIN, join(new byte[] { 4 }, PIN_VALUE, NEW_PIN));
        card.run(0x09, LOGIN, PIN_VALUE);
        // The old PIN no longer matches and costs a try, yet the new one still validates.
        assertArrayEquals(new byte[] { SET, 2 }, card.state(1));
        card.run(0x09, LOGIN, NEW_PIN);
        assertEquals(true, authenticated());
    }

    @Test
    void serviceRefusesUpdatesWithoutValidationAndForeignResults() {
        // These calls must come before the check below, which validates PIN 1.
        assertThrows(CSPException.class, () -> card.csp.update((byte) 1, NEW_PIN, (short) 0, (short) 4));
        assertThrows(CSPException.class, () -> card.csp.resetAndUnblock((byte) 1, (byte) 2, NEW_PIN, (short) 0, (short) 4));
        short result = card.csp.check((byte) 1, PIN_VALUE, (short) 0, (byte) 4);
        // Only the value that the last check answered passes, so result + 1 is refused.
        card.csp.assertSensitiveResult(result);
        assertThrows(CSPException.class, () -> card.csp.assertSensitiveResult((short) (result + 1)));
        assertNotEquals(0x7878, card.csp.check((byte) 1, NEW_PIN, (short) 0, (byte) 4));
    }
}
