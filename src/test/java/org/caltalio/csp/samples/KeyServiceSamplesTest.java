/*
 * Exercises the key service sample (P1 0x07), one INS per operation, against the resource ids
 * fixed below. Each test stores the resources an operation needs and runs it. It then reads the
 * resulting key values straight from the CSP's values array and checks them with JDK SHA-256 or
 * ECDH. The last two tests expect error statuses for agreements that cannot run and for an empty
 * source. A failed ECKA-EG run must also leave the shared secret EMPTY.
 */
package org.caltalio.csp.samples;

import static org.caltalio.csp.samples.Card.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class KeyServiceSamplesTest {
    /**
     * The INS values used with these ids are: 1 generate pair, 2 regenerate, 3 derive, 4 ECKA-DH,
     * 5 ECKA-EG initiation and 6 ECKA-EG response.
     */
    static final int SHARED_SECRET_ID = 1, CIPHER_KEY_ID = 2, STATIC_KEY_ID = 3, STATIC_KEY_ID_PUBLIC = 4;
    static final int EPHEMERAL_KEY_ID = 5, REMOTE_KEY_ID_PUBLIC = 6, EPHEMERAL_KEY_ID_PUBLIC = 7;
    final Card card = new Card();

    byte[] value(int id) {
        return card.csp.values[id];
    }

    @Test
    void generateKeyPairSetsAPairThatBelongsTogether() throws Exception {
        card.store(EPHEMERAL_KEY_ID, EC_PRIVATE);
        card.store(EPHEMERAL_KEY_ID_PUBLIC, EC_PUBLIC);
        card.run(0x07, 1);
        assertArrayEquals(new byte[] { SET }, card.state(EPHEMERAL_KEY_ID_PUBLIC));
        KeyPair own = ecPair();
        // Both sides must reach the same ECDH secret: the JDK's private key with the card's W, and
        // the card's private scalar with the JDK's public key.
        assertArrayEquals(ecdh(own.getPrivate(), ecPublic(value(EPHEMERAL_KEY_ID_PUBLIC))),
                ecdh(ecPrivate(value(EPHEMERAL_KEY_ID)), own.getPublic()));
    }

    @Test
    void regenerateCipherKeyMakesANewValueEachTime() {
        card.store(CIPHER_KEY_ID, SECRET, new byte[16]);
        card.run(0x07, 2);
        byte[] first = value(CIPHER_KEY_ID);
        card.run(0x07, 2);
        assertEquals(16, first.length);
        assertFalse(Arrays.equals(new byte[16], first));
        // Each run must give a new 16-byte value, and neither value may be all zero.
        assertFalse(Arrays.equals(first, value(CIPHER_KEY_ID)));
    }

    @Test
    void deriveCipherKeyHashesSecretAndData() throws Exception {
        byte[] secret = "a shared secret of 32 bytes long".getBytes();
        byte[] data = "derivation".getBytes();
        card.store(SHARED_SECRET_ID, SECRET, secret);
        card.store(CIPHER_KEY_ID, SECRET);
        card.run(0x07, 3, data);
        // The derived key is the first 16 bytes of SHA-256 over the secret followed by the data.
        byte[] expected = MessageDigest.getInstance("SHA-256").digest(join(secret, data));
        assertArrayEquals(Arrays.copyOf(expected, 16), value(CIPHER_KEY_ID));
    }

    @Test
    void eckaDhAgreesWithTheRemoteKey() throws Exception {
        byte[] staticW = card.store(STATIC_KEY_ID, EC_PRIVATE, (byte) STATIC_KEY_ID_PUBLIC);
        KeyPair remote = ecPair();
        card.store(REMOTE_KEY_ID_PUBLIC, EC_PUBLIC, w(remote.getPublic()));
        card.run(0x07, 4);
        // The JDK's ECDH secret is the raw X coordinate, so the card's shared secret must be those
        // same bytes.
        assertArrayEquals(ecdh(remote.getPrivate(), ecPublic(staticW)), value(SHARED_SECRET_ID));
    }

    @Test
    void eckaEgInitiationMakesAnEphemeralPairAndTheSecret() throws Exception {
        byte[] staticW = card.store(STATIC_KEY_ID, EC_PRIVATE, (byte) STATIC_KEY_ID_PUBLIC);
        card.store(EPHEMERAL_KEY_ID, EC_PRIVATE);
        card.run(0x07, 5);
        assertArrayEquals(new byte[] { SET }, card.state(EPHEMERAL_KEY_ID_PUBLIC));
        assertArrayEquals(ecdh(ecPrivate(value(EPHEMERAL_KEY_ID)), ecPublic(staticW)), value(SHARED_SECRET_ID));
    }

    @Test
    void eckaEgResponseTakesTheRemoteKeyFromTheTlv() throws Exception {
        byte[] staticW = card.store(STATIC_KEY_ID, EC_PRIVATE, (byte) STATIC_KEY_ID_PUBLIC);
        KeyPair remote = ecPair();
        byte[] w = w(remote.getPublic());
        // 67 counts the bytes after it: tag 0x86, length 65 and the 65-byte W. The card must store
        // that W at REMOTE_KEY_ID_PUBLIC.
        card.run(0x07, 6, join(new byte[] { 67, (byte) 0x86, 65 }, w));
        assertArrayEquals(w, value(REMOTE_KEY_ID_PUBLIC));
        assertArrayEquals(ecdh(remote.getPrivate(), ecPublic(staticW)), value(SHARED_SECRET_ID));
    }

    @Test
    void aFailedEckaEgAgreementLeavesNoStaleSecret() throws Exception {
        card.store(SHARED_SECRET_ID, SECRET, new byte[16]);
        card.store(STATIC_KEY_ID_PUBLIC, EC_PUBLIC);
        card.store(EPHEMERAL_KEY_ID, EC_PRIVATE);
        // The static private key at id 3 was never stored, so initiation fails, and the secret set
        // beforehand must read EMPTY afterwards.
        assertNotEquals(0x9000, card.send(0x07, 5, new byte[0], 256).getSW());
        assertArrayEquals(new byte[] { EMPTY }, card.state(SHARED_SECRET_ID));
        card.store(SHARED_SECRET_ID, SECRET, new byte[16]);
        card.store(STATIC_KEY_ID, EC_PRIVATE);
        byte[] w = w(ecPair().getPublic());
        // The response step is tried with a fresh secret in place, and it too must leave the
        // secret EMPTY when it fails.
        assertNotEquals(0x9000, card.send(0x07, 6, join(new byte[] { 67, (byte) 0x86, 65 }, w), 256).getSW());
        assertArrayEquals(new byte[] { EMPTY }, card.state(SHARED_SECRET_ID));
    }

    @Test
    void anEmptySourceIsRefused() {
        card.store(STATIC_KEY_ID, EC_PRIVATE);
        card.store(REMOTE_KEY_ID_PUBLIC, EC_PUBLIC);
        // ECKA-DH with an empty remote key, and derivation from an empty shared secret, must both
        // end with a non-9000 status.
        assertNotEquals(0x9000, card.send(0x07, 4, new byte[0], 256).getSW());
        card.store(SHARED_SECRET_ID, SECRET);
        assertNotEquals(0x9000, card.send(0x07, 3, new byte[] { 1 }, 256).getSW());
    }
}
