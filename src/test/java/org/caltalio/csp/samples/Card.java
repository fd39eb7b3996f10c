/*
 * Gives the tests a jCardSim card with the CSP applet and SampleApplet installed, plus helpers to
 * address each. store and state send the CSP applet's own commands to set up and inspect
 * resources. send and run select SampleApplet and pass one sample step, with P1 as the sample and
 * INS as the step. Each helper selects its applet first, so tests may mix calls freely. The static
 * EC helpers build P-256 keys and ECDH secrets with the JDK, so the tests can check what the card
 * produced.
 */
package org.caltalio.csp.samples;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import com.licel.jcardsim.base.SimulatorRuntime;
import com.licel.jcardsim.smartcardio.CardSimulator;
import com.licel.jcardsim.utils.AIDUtil;

import javacard.framework.AID;

import org.caltalio.csp.standin.CSPStandIn;

/**
 * A simulated card with the CSP stand-in and SampleApplet installed, driven as samples.apdu does.
 */
final class Card {
    static final AID CSP = AIDUtil.create("F000000043535001");
    static final AID SAMPLES = AIDUtil.create("F000000043535002");
    /**
     * Resource types, passed as P2 of STORE and listed as type bytes in the configuration
     * attestation.
     */
    static final int PIN = 1, SECRET = 2, EC_PRIVATE = 3, EC_PUBLIC = 4, RSA_PRIVATE = 5, RSA_PUBLIC = 6, DATA = 7;
    static final int TRANSIENT = 0x80;
    /**
     * State bytes, as answered by state and as listed in the configuration attestation.
     */
    static final int EMPTY = 1, SET = 2, BLOCKED = 0x80;

    final SimulatorRuntime runtime = new SimulatorRuntime();
    final CardSimulator simulator = new CardSimulator(runtime);
    final CSPStandIn csp;

    Card() {
        // The CSP applet's install data: the byte 8, the eight-byte CSP AID and a trailing 0.
        byte[] installData = join(new byte[] { 8 }, SampleApplet.CSP_AID, new byte[] { 0 });
        simulator.installApplet(CSP, CSPStandIn.class, installData, (short) 0, (byte) installData.length);
        simulator.installApplet(SAMPLES, SampleApplet.class);
        // The CSP applet's shareable object lets tests call its services and read its values array
        // directly.
        csp = (CSPStandIn) runtime.getSharedObject(CSP, (byte) 0);
    }

    /** STORE: answers the public half of a pair that it generates. */
    byte[] store(int id, int type, byte... data) {
        simulator.selectApplet(CSP);
        // Le 256 asks for a full response; ok fails the test unless the status word is 9000.
        return ok(simulator.transmitCommand(new CommandAPDU(0x80, 0x01, id, type, data, 256)));
    }

    /** The state byte, then a PIN's tries left. */
    byte[] state(int id) {
        simulator.selectApplet(CSP);
        return ok(simulator.transmitCommand(new CommandAPDU(0x80, 0x02, id, 0, 256)));
    }

    /** One step of the sample at p1. */
    ResponseAPDU send(int p1, int ins, byte[] data, int ne) {
        simulator.selectApplet(SAMPLES);
        // Selecting SampleApplet every time undoes any select of the CSP made by store or state;
        // P2 is always 0.
        return simulator.transmitCommand(new CommandAPDU(0x80, ins, p1, 0, data, ne));
    }

    /** One step that must succeed: its response data. */
    byte[] run(int p1, int ins, byte... data) {
        return ok(send(p1, ins, data, 256));
    }

    static byte[] ok(ResponseAPDU response) {
        assertEquals(0x9000, response.getSW(), "SW");
        return response.getData();
    }

    static byte[] join(byte[]... parts) {
        // Grows the result one part at a time; joining no parts gives an empty array.
        byte[] out = new byte[0];
        for (byte[] part : parts) {
            int at = out.length;
            out = Arrays.copyOf(out, at + part.length);
            System.arraycopy(part, 0, out, at, part.length);
        }
        return out;
    }

    // The test's own side of EC P-256, from the JDK

    static KeyPair ecPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    static final ECParameterSpec P256;
    static {
        try {
            // Reads the curve parameters from a freshly generated secp256r1 key, so that ecPublic
            // and ecPrivate build keys on that curve.
            P256 = ((ECPublicKey) ecPair().getPublic()).getParams();
        } catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** W, uncompressed. */
    static byte[] w(PublicKey key) {
        ECPoint point = ((ECPublicKey) key).getW();
        // 0x04, then X and Y each padded to 32 bytes: 65 bytes in all.
        return join(new byte[] { 4 }, bytes(point.getAffineX(), 32), bytes(point.getAffineY(), 32));
    }

    static PublicKey ecPublic(byte[] w) throws GeneralSecurityException {
        // Expects the 65-byte form that w produces: byte 0 is skipped, X is bytes 1 to 32 and Y is
        // bytes 33 to 64.
        ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(w, 1, 33)), new BigInteger(1, Arrays.copyOfRange(w, 33, 65)));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, P256));
    }

    /** The private key whose 32-byte scalar starts value. */
    static PrivateKey ecPrivate(byte[] value) throws GeneralSecurityException {
        // Only the first 32 bytes are used, and copyOf pads a shorter value with zeros at the end.
        return KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(new BigInteger(1, Arrays.copyOf(value, 32)), P256));
    }

    static byte[] ecdh(PrivateKey privateKey, PublicKey publicKey) throws GeneralSecurityException {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(privateKey);
        agreement.doPhase(publicKey, true);
        return agreement.generateSecret();
    }

    static byte[] bytes(BigInteger number, int length) {
        byte[] bytes = number.toByteArray();
        int n = Math.min(bytes.length, length);
        byte[] out = new byte[length];
        // toByteArray may add a sign byte or return fewer bytes than needed. Copying the last n
        // bytes right-aligned drops that byte and zero-fills the front. Example: 33 bytes with a
        // leading 0 and length 32 keep bytes 1 to 32.
        System.arraycopy(bytes, bytes.length - n, out, length - n, n);
        return out;
    }
}
