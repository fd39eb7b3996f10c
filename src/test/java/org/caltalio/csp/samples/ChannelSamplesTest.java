/*
 * Tests the secure channel sample (P1 0x0B) and the confidential data transfer sample (P1 0x06) on
 * a card with a PIN at id 1 and an AES storage key at id 4. The test derives the session key
 * itself: the first 16 bytes of SHA-256 over the PIN. It then wraps and unwraps data with AES-CBC
 * under that key, using padding method 2. Each test authenticates with INS 1 and ends the session
 * with INS 2.
 */
package org.caltalio.csp.samples;

import static org.caltalio.csp.samples.Card.*;
import static org.caltalio.csp.samples.CryptoSamplesTest.aes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Secure channel and confidential data transfer samples.
 */
class ChannelSamplesTest {
    static final byte[] PIN_VALUE = "1234".getBytes(), STORAGE_KEY = "0123456789abcdef".getBytes();
    static final byte[] HEADER = { 0x00, 0x20, 0x00, 0x00, 0x04 };
    static final byte[] OK = { (byte) 0x90, 0x00 }, HELLO = "hello".getBytes();
    final Card card = new Card();
    byte[] sessionKey;

    @BeforeEach
    void personalise() throws Exception {
        card.store(1, PIN, PIN_VALUE);
        card.store(4, SECRET, STORAGE_KEY);
        sessionKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(PIN_VALUE), 16);
    }

    /** ISO 9797-1 padding method 2. */
    static byte[] pad(byte[] data) {
        // Always adds padding: 5 bytes become 16 with 0x80 at index 5, and 16 bytes become 32.
        byte[] padded = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
        padded[data.length] = (byte) 0x80;
        return padded;
    }

    byte[] open(byte[] wrapped) throws Exception {
        byte[] padded = aes(Cipher.DECRYPT_MODE, sessionKey, wrapped);
        int end = padded.length - 1;
        // Skips the trailing zeros and stops on the 0x80 marker, which copyOf then leaves out.
        while (padded[end] == 0) {
            end--;
        }
        return Arrays.copyOf(padded, end);
    }

    byte[] seal(byte[] data) throws Exception {
        return aes(Cipher.ENCRYPT_MODE, sessionKey, pad(data));
    }

    @Test
    void secureChannelAuthenticatesOnlyWithTheRightPin() throws Exception {
        // A wrong PIN comes back as the data 63 C2 inside a 9000 response, not as the status word.
        assertArrayEquals(new byte[] { 0x63, (byte) 0xC2 }, card.run(0x0B, 1, join(HEADER, "9999".getBytes())));
        assertArrayEquals(OK, open(card.run(0x0B, 1, join(HEADER, PIN_VALUE))));
    }

    @Test
    void secureChannelEchoesUnderTheSessionThenPlainAfterTerminate() throws Exception {
        byte[] echo = join(new byte[] { 11 }, "echo:".getBytes(), HELLO);
        card.run(0x0B, 1, join(HEADER, PIN_VALUE));
        assertArrayEquals(echo, open(card.run(0x0B, 3, seal(HELLO))));
        card.run(0x0B, 2);
        // After INS 2 ends the session, INS 3 takes plain data and returns the same reply
        // unwrapped.
        assertArrayEquals(echo, card.run(0x0B, 3, HELLO));
    }

    @Test
    void confidentialDataMovesBetweenSessionAndStorageKeys() throws Exception {
        assertArrayEquals(OK, open(card.run(0x06, 1, join(HEADER, PIN_VALUE))));
        byte[] imported = card.run(0x06, 3, seal(HELLO));
        assertArrayEquals(aes(Cipher.ENCRYPT_MODE, STORAGE_KEY, pad(HELLO)), open(imported));
        assertArrayEquals(HELLO, open(card.run(0x06, 4, imported)));
        card.run(0x06, 2);
        // Without a session, an import is refused with status 6F00.
        assertEquals(0x6F00, card.send(0x06, 3, seal(HELLO), 256).getSW());
    }
}
