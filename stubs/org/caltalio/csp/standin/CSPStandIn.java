/*
 * Stand-in for the card's cryptographic service provider (CSP), which the simulated card lacks:
 * an applet installed at the CSP's AID. It holds the resources, hands out its GlobalService and
 * the CSP, and does each service's work with the JDK's java.security and javax.crypto, and
 * OwnerPIN for PINs. It is itself the key, password and counter service.
 *
 * Commands, after SELECT:
 *   80 01 <id> <type> Lc <data>  stores a resource; type | 0x80 marks it transient
 *   80 02 <id> 00                answers the resource's state, and for a PIN its tries left
 */
package org.caltalio.csp.standin;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.OwnerPIN;
import javacard.framework.Shareable;
import javacard.framework.Util;

import org.caltalio.GPRegistryEntry;
import org.caltalio.GlobalService;
import org.caltalio.csp.CSPException;
import org.caltalio.csp.api.AttestationService;
import org.caltalio.csp.api.CSP;
import org.caltalio.csp.api.CertificateService;
import org.caltalio.csp.api.CipherService;
import org.caltalio.csp.api.ConfidentialDataTransferService;
import org.caltalio.csp.api.CounterService;
import org.caltalio.csp.api.KeyService;
import org.caltalio.csp.api.OffloadingService;
import org.caltalio.csp.api.PasswordService;
import org.caltalio.csp.api.SecureChannelService;
import org.caltalio.csp.api.SignatureService;
import org.caltalio.csp.api.TransformService;

public class CSPStandIn extends Applet implements GlobalService, CSP, KeyService, PasswordService, CounterService {

    /** Resource types, as STORE takes them. */
    static final byte PIN = 1;
    static final byte SECRET = 2;
    static final byte EC_PRIVATE = 3;
    static final byte EC_PUBLIC = 4;
    static final byte RSA_PRIVATE = 5;
    static final byte RSA_PUBLIC = 6;
    static final byte DATA = 7;
    static final byte TRANSIENT = (byte) 0x80;

    /** Resource states. */
    static final byte EMPTY = 1;
    static final byte SET = 2;
    static final byte BLOCKED = (byte) 0x80;

    /** The CSP's true; anything else is false. */
    static final short TRUE = 0x7878;
    static final short FALSE = 0x0F0F;

    static final short ERROR = ISO7816.SW_CONDITIONS_NOT_SATISFIED;
    static final byte INS_STORE = 0x01;
    static final byte INS_STATE = 0x02;
    static final byte PIN_TRIES = 3;
    static final byte PIN_MAX_SIZE = 16;
    static final short RESOURCES = 16;

    static final SecureRandom RANDOM = new SecureRandom();
    static final ECParameterSpec P256;
    static {
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec("secp256r1"));
            P256 = parameters.getParameterSpec(ECParameterSpec.class);
        } catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * A resource's value: a PIN, a secret or data as they are; an EC private key as its scalar
     * (32 bytes) then its public point W; an EC public key as W; an RSA private key as its
     * modulus then its private exponent (128 bytes each); an RSA public key as its modulus.
     * Public, so that a test can compare a value with what it computed itself.
     */
    public final byte[][] values = new byte[RESOURCES][];
    /** Each resource's type; 0 for one never stored. */
    final byte[] types = new byte[RESOURCES];
    final boolean[] temporary = new boolean[RESOURCES];
    final OwnerPIN[] pins = new OwnerPIN[RESOURCES];

    /** The secure channel's session key; null while the session is closed. */
    byte[] sessionKey;
    /** Signs the attestations of the platform, its configuration and counters. */
    final PrivateKey platformKey = (PrivateKey) key(EC_PRIVATE, newPair(EC_PRIVATE));
    byte[] aid;

    private final ManageStandIn certificateService = new ManageStandIn(this);
    private final ManageStandIn offloadingService = new ManageStandIn(this);
    private short last;
    private byte manageId = -1;

    public static void install(byte[] bArray, short bOffset, byte bLength) {
        // The install data starts with the instance AID, behind its length
        CSPStandIn csp = new CSPStandIn();
        csp.aid = Arrays.copyOfRange(bArray, bOffset + 1, bOffset + 1 + bArray[bOffset]);
        csp.register(bArray, (short) (bOffset + 1), bArray[bOffset]);
    }

    public Shareable getShareableInterfaceObject(AID clientAID, byte parameter) {
        return this;
    }

    public Shareable getServiceInterface(GPRegistryEntry clientEntry, short serviceName, byte[] buffer, short offset, short length) {
        return this;
    }

    public void process(APDU apdu) {
        if (selectingApplet()) {
            return;
        }
        byte[] buffer = apdu.getBuffer();
        byte id = buffer[ISO7816.OFFSET_P1];
        switch (buffer[ISO7816.OFFSET_INS]) {
        case INS_STORE:
            short length = apdu.setIncomingAndReceive();
            byte type = (byte) (buffer[ISO7816.OFFSET_P2] & ~TRANSIENT);
            byte[] data = Arrays.copyOfRange(buffer, ISO7816.OFFSET_CDATA, ISO7816.OFFSET_CDATA + length);
            temporary[id] = (buffer[ISO7816.OFFSET_P2] & TRANSIENT) != 0;
            if ((type == EC_PRIVATE || type == RSA_PRIVATE) && length == 1) {
                // The pair is generated here; its public half goes to the ID in the data.
                set(id, type, newPair(type));
                computePublicKey(id, data[0]);
                byte[] half = values[data[0]];
                Util.arrayCopyNonAtomic(half, (short) 0, buffer, (short) 0, (short) half.length);
                apdu.setOutgoingAndSend((short) 0, (short) half.length);
            } else {
                set(id, type, length == 0 ? null : data);
            }
            break;
        case INS_STATE:
            buffer[0] = getState(id);
            if (pins[id] == null) {
                apdu.setOutgoingAndSend((short) 0, (short) 1);
            } else {
                buffer[1] = pins[id].getTriesRemaining();
                apdu.setOutgoingAndSend((short) 0, (short) 2);
            }
            break;
        default:
            ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
        }
    }

    /** Sets a resource's type and value; a PIN gets all its tries. */
    void set(byte id, byte type, byte[] value) {
        types[id] = type;
        values[id] = value;
        pins[id] = null;
        if (type == PIN && value != null) {
            pins[id] = new OwnerPIN(PIN_TRIES, PIN_MAX_SIZE);
            pins[id].update(value, (short) 0, (byte) value.length);
        }
    }

    /** The value of a resource that a service reads; an empty one cannot serve. */
    byte[] source(byte id) {
        if (values[id] == null) {
            throw new CSPException(ERROR);
        }
        return values[id];
    }

    Key key(byte id) {
        return key(types[id], source(id));
    }

    OwnerPIN pin(byte id) {
        if (pins[id] == null) {
            throw new CSPException(ERROR);
        }
        return pins[id];
    }

    // Resource and key service

    public byte getState(byte id) {
        if (values[id] == null) {
            return EMPTY;
        }
        return pins[id] != null && pins[id].getTriesRemaining() == 0 ? BLOCKED : SET;
    }

    public void clear(byte id) {
        values[id] = null;
        pins[id] = null;
    }

    public void clearTransient() {
        for (byte id = 0; id < RESOURCES; id++) {
            if (temporary[id]) {
                clear(id);
            }
        }
    }

    public short getSize(byte id) {
        byte[] value = source(id);
        switch (types[id]) {
        case EC_PRIVATE:
        case EC_PUBLIC:
            return 256;
        case RSA_PRIVATE:
            return (short) (value.length * 4);
        default:
            return (short) (value.length * 8);
        }
    }

    public void generate(byte id) {
        byte type = types[id];
        if (type == SECRET) {
            byte[] secret = new byte[16];
            RANDOM.nextBytes(secret);
            set(id, type, secret);
        } else if (type == EC_PRIVATE || type == RSA_PRIVATE) {
            set(id, type, newPair(type));
        } else {
            throw new CSPException(ERROR);
        }
    }

    public void computePublicKey(byte privateId, byte publicId) {
        byte[] value = source(privateId);
        if (types[privateId] == EC_PRIVATE) {
            set(publicId, EC_PUBLIC, Arrays.copyOfRange(value, 32, value.length));
        } else if (types[privateId] == RSA_PRIVATE) {
            set(publicId, RSA_PUBLIC, Arrays.copyOf(value, 128));
        } else {
            throw new CSPException(ERROR);
        }
    }

    public void generateKeyPair(byte privateId, byte publicId) {
        generate(privateId);
        computePublicKey(privateId, publicId);
    }

    public void computeSharedSecret(byte privateId, byte publicId, byte secretId) {
        if (types[privateId] != EC_PRIVATE || types[publicId] != EC_PUBLIC) {
            throw new CSPException(ERROR);
        }
        try {
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(key(privateId));
            agreement.doPhase(key(publicId), true);
            set(secretId, SECRET, agreement.generateSecret());
        } catch (GeneralSecurityException e) {
            throw new CSPException(ERROR);
        }
    }

    public void derive(byte secretId, byte keyId, byte[] buffer, short offset, short length) {
        MessageDigest sha = sha256();
        sha.update(source(secretId));
        sha.update(buffer, offset, length);
        set(keyId, SECRET, Arrays.copyOf(sha.digest(), 16));
    }

    public void initManage(byte id, byte mode) {
        // Mode 1 imports a public key.
        if (mode != 1) {
            throw new CSPException(ERROR);
        }
        manageId = id;
    }

    /** Takes the public key's W from the TLV 86 L W. */
    public short manage(byte[] buffer, short offset, short length) {
        if (manageId < 0 || buffer[offset] != (byte) 0x86) {
            throw new CSPException(ERROR);
        }
        short start = (short) (offset + 2);
        set(manageId, EC_PUBLIC, Arrays.copyOfRange(buffer, start, start + (buffer[offset + 1] & 0xFF)));
        manageId = -1;
        return length;
    }

    // Password service

    public byte getMaxSize(byte id) {
        return PIN_MAX_SIZE;
    }

    public byte getTryCounter(byte id) {
        return pin(id).getTriesRemaining();
    }

    public short check(byte id, byte[] buffer, short offset, byte length) {
        last = pin(id).check(buffer, offset, length) ? TRUE : FALSE;
        return last;
    }

    public short isAuthenticated(byte id) {
        return pin(id).isValidated() ? TRUE : FALSE;
    }

    public void reset(byte id) {
        pin(id).reset();
    }

    public void update(byte id, byte[] buffer, short offset, short length) {
        setPin(id, id, buffer, offset, length);
    }

    public void resetAndUnblock(byte id, byte pukId, byte[] buffer, short offset, short length) {
        setPin(id, pukId, buffer, offset, length);
    }

    /** Sets a new PIN, with all its tries, while the PIN at authority is validated. */
    private void setPin(byte id, byte authority, byte[] buffer, short offset, short length) {
        if (!pin(authority).isValidated()) {
            throw new CSPException(ERROR);
        }
        set(id, PIN, Arrays.copyOfRange(buffer, offset, offset + length));
    }

    public void assertSensitiveResult(short result) {
        if (result != last) {
            throw new CSPException(ERROR);
        }
    }

    // Counter service

    public void increment(byte id, short amount) {
        byte[] value = source(id);
        set(id, types[id], unsigned(new BigInteger(1, value).add(BigInteger.valueOf(amount)), value.length));
    }

    // The services

    public PasswordService getPasswordService() {
        return this;
    }

    public KeyService getKeyService() {
        return this;
    }

    public CounterService getCounterService() {
        return this;
    }

    public CertificateService getCertificateService() {
        return certificateService;
    }

    public OffloadingService getOffloadingService() {
        return offloadingService;
    }

    public SignatureService makeSignatureService() {
        return new SignatureStandIn(this);
    }

    public CipherService makeCipherService() {
        return new CipherStandIn(this);
    }

    public TransformService makeTransformService() {
        return new TransformStandIn(this);
    }

    public AttestationService makeAttestationService() {
        return new AttestationStandIn(this);
    }

    public SecureChannelService makeSecureChannelService(byte capabilities) {
        return new ChannelStandIn(this);
    }

    public ConfidentialDataTransferService makeConfidentialDataTransferService(byte capabilities) {
        return new ChannelStandIn(this);
    }

    // Crypto on resource values

    /** A new pair's value, as the resource of the private key holds it. */
    static byte[] newPair(byte type) {
        try {
            if (type == EC_PRIVATE) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(P256, RANDOM);
                KeyPair pair = generator.generateKeyPair();
                return concat(unsigned(((ECPrivateKey) pair.getPrivate()).getS(), 32), point(((ECPublicKey) pair.getPublic()).getW()));
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F4), RANDOM);
            RSAPrivateKey key = (RSAPrivateKey) generator.generateKeyPair().getPrivate();
            return concat(unsigned(key.getModulus(), 128), unsigned(key.getPrivateExponent(), 128));
        } catch (GeneralSecurityException e) {
            throw new CSPException(ERROR);
        }
    }

    static Key key(byte type, byte[] value) {
        try {
            switch (type) {
            case SECRET:
                return new SecretKeySpec(value, "AES");
            case EC_PRIVATE:
                return KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(number(value, 0, 32), P256));
            case EC_PUBLIC:
                ECPoint w = new ECPoint(number(value, 1, 32), number(value, 33, 32));
                return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, P256));
            case RSA_PRIVATE:
                return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(number(value, 0, 128), number(value, 128, 128)));
            case RSA_PUBLIC:
                return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(number(value, 0, value.length), RSAKeyGenParameterSpec.F4));
            default:
                throw new CSPException(ERROR);
            }
        } catch (GeneralSecurityException e) {
            throw new CSPException(ERROR);
        }
    }

    static Cipher cipher(String transformation, int mode, Key key) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            if (transformation.startsWith("AES")) {
                cipher.init(mode, key, new IvParameterSpec(new byte[16]));
            } else {
                cipher.init(mode, key);
            }
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new CSPException(ERROR);
        }
    }

    /** AES-CBC with a zero IV under the given key, with the given padding. */
    static byte[] aes(String padding, int mode, byte[] key, byte[] input, int offset, int length) {
        try {
            return cipher("AES/CBC/" + padding, mode, key(SECRET, key)).doFinal(input, offset, length);
        } catch (GeneralSecurityException e) {
            throw new CSPException(ERROR);
        }
    }

    /** As aes, under the secret at id. */
    byte[] aes(String padding, int mode, byte id, byte[] input, int offset, int length) {
        if (types[id] != SECRET) {
            throw new CSPException(ERROR);
        }
        return aes(padding, mode, source(id), input, offset, length);
    }

    static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (GeneralSecurityException e) {
            throw new CSPException(ERROR);
        }
    }

    static BigInteger number(byte[] value, int offset, int length) {
        return new BigInteger(1, Arrays.copyOfRange(value, offset, offset + length));
    }

    /** The number's last length bytes, big-endian. */
    static byte[] unsigned(BigInteger number, int length) {
        byte[] bytes = number.toByteArray();
        byte[] out = new byte[length];
        int n = Math.min(bytes.length, length);
        System.arraycopy(bytes, bytes.length - n, out, length - n, n);
        return out;
    }

    /** W, uncompressed: 04, then x and y. */
    static byte[] point(ECPoint w) {
        return concat(new byte[] { 0x04 }, unsigned(w.getAffineX(), 32), unsigned(w.getAffineY(), 32));
    }

    static byte[] concat(byte[]... parts) {
        byte[] out = new byte[0];
        for (byte[] part : parts) {
            int at = out.length;
            out = Arrays.copyOf(out, at + part.length);
            System.arraycopy(part, 0, out, at, part.length);
        }
        return out;
    }

    /** Copies a result into a caller's buffer and answers its length. */
    static short copy(byte[] result, byte[] out, short outOffset) {
        Util.arrayCopyNonAtomic(result, (short) 0, out, outOffset, (short) result.length);
        return (short) result.length;
    }
}
