/*
 * Drives the signature (P1 0x0C), cipher (0x05), transform (0x0D), CSP overview (0x02) and
 * sensitive-arrays (0x03) samples on a simulated card, and checks their outputs with JDK
 * cryptography. Multi-step samples run one INS per command, so a started signature or a running
 * cipher offset has to survive between commands. The refusal tests call the CSP's signature and
 * cipher services directly and expect a CSPException for bad modes, keys and lengths.
 */
package org.caltalio.csp.samples;

import static org.caltalio.csp.samples.Card.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import javacard.framework.Util;

import org.caltalio.csp.CSPException;
import org.caltalio.csp.api.CipherService;
import org.caltalio.csp.api.SignatureService;
import org.junit.jupiter.api.Test;

/**
 * Signature, cipher and transform samples, and the two overview samples.
 */
class CryptoSamplesTest {
    static final byte[] KEY = "0123456789abcdef".getBytes(), OTHER_KEY = "fedcba9876543210".getBytes();
    static final byte[] PLAIN = "thirty-two bytes of plain text!!".getBytes();
    final Card card = new Card();

    static boolean verifies(byte[] w, byte[] data, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(ecPublic(w));
        verifier.update(data);
        return verifier.verify(signature);
    }

    static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        // CBC with a zero IV and no padding; the tests expect the card's AES output to match this
        // exactly.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }

    @Test
    void signatureSignsAndVerifiesInSteps() throws Exception {
        byte[] w = card.store(0, EC_PRIVATE, (byte) 1);
        card.run(0x0C, 1);
        card.run(0x0C, 2, "hello ".getBytes());
        // The message is split across update and final, and the signature must cover both as one
        // text.
        byte[] signature = card.run(0x0C, 3, "world".getBytes());
        assertTrue(verifies(w, "hello world".getBytes(), signature));
        byte[] length = { (byte) signature.length };
        card.run(0x0C, 4);
        card.run(0x0C, 5, "hello ".getBytes());
        // Verify data is the signature length byte, the signature and the last message part; 7878
        // means the signature verified.
        assertArrayEquals(new byte[] { 0x78, 0x78 }, card.run(0x0C, 6, join(length, signature, "world".getBytes())));
        card.run(0x0C, 4);
        // INS 4 starts over, so the whole message, with its last byte changed, goes in the final
        // step, and 0F0F is expected.
        assertEquals(0x0F0F, Util.getShort(card.run(0x0C, 6, join(length, signature, "hello worle".getBytes())), (short) 0));
    }

    @Test
    void signatureRefusesWrongModesAndKeys() {
        card.store(0, EC_PRIVATE, (byte) 1);
        card.store(2, SECRET, KEY);
        card.store(3, EC_PRIVATE);
        SignatureService service = card.csp.makeSignatureService();
        assertThrows(CSPException.class, () -> service.init((byte) 1, (short) 1));
        assertThrows(CSPException.class, () -> service.init((byte) 0, (short) 2));
        assertThrows(CSPException.class, () -> service.init((byte) 2, (short) 1));
        assertThrows(CSPException.class, () -> service.init((byte) 3, (short) 1));
        service.init((byte) 1, (short) 2);
        // Even after the one accepted init, sign is refused.
        assertThrows(CSPException.class, () -> service.sign(KEY, (short) 0, (short) 4, new byte[80], (short) 0));
    }

    @Test
    void cipherEncryptsInStepsUnderTheAesKey() throws Exception {
        card.store(1, SECRET, KEY);
        card.run(0x05, 1);
        byte[] first = card.run(0x05, 2, Arrays.copyOf(PLAIN, 16));
        byte[] last = card.run(0x05, 3, Arrays.copyOfRange(PLAIN, 16, 32));
        assertArrayEquals(aes(Cipher.ENCRYPT_MODE, KEY, PLAIN), join(first, last));
    }

    @Test
    void cipherDecryptsInStepsUnderTheRsaKey() throws Exception {
        byte[] modulus = card.store(2, RSA_PRIVATE, (byte) 3);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, modulus), BigInteger.valueOf(65537))));
        byte[] encrypted = rsa.doFinal(PLAIN);
        card.run(0x05, 4);
        // The 128-byte ciphertext goes in two halves: the first gives no output, and the final
        // step returns the whole 32-byte plaintext.
        assertEquals(0, card.run(0x05, 5, Arrays.copyOf(encrypted, 64)).length);
        assertArrayEquals(PLAIN, card.run(0x05, 6, Arrays.copyOfRange(encrypted, 64, 128)));
    }

    @Test
    void cipherRefusesWrongModesKeysAndResults() {
        card.store(1, SECRET, KEY);
        card.store(2, RSA_PRIVATE, (byte) 3);
        card.store(4, EC_PRIVATE, (byte) 5);
        CipherService service = card.csp.makeCipherService();
        assertThrows(CSPException.class, () -> service.update(KEY, (short) 0, (short) 16, new byte[16], (short) 0));
        assertThrows(CSPException.class, () -> service.init((byte) 4, (short) 2));
        assertThrows(CSPException.class, () -> service.init((byte) 2, (short) 2));
        assertThrows(CSPException.class, () -> service.init((byte) 3, (short) 1));
        assertThrows(CSPException.class, () -> service.init((byte) 1, (short) 3));
        service.init((byte) 1, (short) 2);
        short length = service.doFinal(KEY, (short) 0, (short) 16, new byte[16], (short) 0);
        // assertSensitiveResult must refuse a length one less than the count doFinal returned.
        assertThrows(CSPException.class, () -> service.assertSensitiveResult((short) (length - 1)));
    }

    @Test
    void transformMovesDataFromTransportToStorageAndBack() throws Exception {
        card.store(1, SECRET, KEY);
        card.store(2, SECRET, OTHER_KEY);
        byte[] transport = aes(Cipher.ENCRYPT_MODE, KEY, PLAIN);
        byte[] storage = card.run(0x0D, 1, transport);
        assertArrayEquals(PLAIN, aes(Cipher.DECRYPT_MODE, OTHER_KEY, storage));
        // The card decrypts under id 1 and encrypts under id 2. The reverse step, with no data,
        // must return the original transport bytes.
        assertArrayEquals(transport, card.run(0x0D, 2));
    }

    @Test
    void transformRefusesAKeyOfTheWrongKind() {
        card.store(1, SECRET, KEY);
        card.store(2, PIN, KEY);
        // Putting a PIN at id 2, where the second key belongs, makes the conversion fail with
        // 6F00.
        assertEquals(0x6F00, card.send(0x0D, 1, PLAIN, 256).getSW());
    }

    @Test
    void cspSamplesChecksThePinAndEncryptsUnderTheRsaPublicKey() throws Exception {
        card.store(1, PIN, "1234".getBytes());
        card.store(2, EC_PRIVATE, (byte) 4);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair own = generator.generateKeyPair();
        card.store(3, RSA_PUBLIC, bytes(((RSAPublicKey) own.getPublic()).getModulus(), 128));
        // Data is the PIN length 4, the PIN and 32 plain bytes, in the order SampleApplet splits
        // them. The output must decrypt with the test's RSA private key.
        byte[] output = card.run(0x02, 0, join(new byte[] { 4 }, "1234".getBytes(), PLAIN));
        assertEquals(0x7878, card.csp.isAuthenticated((byte) 1));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, own.getPrivate());
        assertArrayEquals(PLAIN, rsa.doFinal(output));
    }

    @Test
    void sensitiveArraysSampleSignsTheApduBufferThroughTheView() throws Exception {
        byte[] w = card.store(1, EC_PRIVATE, (byte) 2);
        byte[] data = Arrays.copyOf(PLAIN, 60);
        byte[] signature = card.run(0x03, 0, data);
        // The signed bytes are the header 80 00 03 00 3C and the first 45 data bytes: 50 bytes,
        // ending where SIGNATURE_OFFSET places the signature.
        assertTrue(verifies(w, join(new byte[] { (byte) 0x80, 0, 3, 0, 60 }, Arrays.copyOf(data, 45)), signature));
    }
}
