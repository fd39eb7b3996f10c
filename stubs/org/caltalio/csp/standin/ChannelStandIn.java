/*
 * Part of the CSP stand-in (see CSPStandIn): the secure channel and confidential data transfer.
 * A real card authenticates the channel with a protocol built on the PIN, a certificate and a
 * key; this stand-in replaces that protocol with plain rules. processSecurity reads the command's
 * data field as the PIN: when it matches, the session opens with the key SHA-256(PIN) cut to 16
 * bytes and the response is 90 00; otherwise the PIN spends a try and the response is 63 Cx, x
 * the tries left. While the session is open, APDUs are wrapped with AES-CBC, a zero IV and
 * ISO 9797-1 padding method 2 under the session key; while it is closed they pass as they are.
 * Confidential data moves between the session key and the storage key, under the same rules.
 */
package org.caltalio.csp.standin;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;

import javacard.framework.ISO7816;
import javacard.framework.OwnerPIN;

import org.caltalio.csp.CSPException;
import org.caltalio.csp.api.ConfidentialDataTransferService;

final class ChannelStandIn extends Service implements ConfidentialDataTransferService {
    static final String PADDING = "NoPadding";

    private byte pinId = -1;
    private byte storageKeyId = -1;

    ChannelStandIn(CSPStandIn csp) {
        super(csp);
    }

    /** The PIN resource is the channel's PIN, a secret the storage key; the others are taken and not used. */
    public void init(byte id) {
        if (csp.types[id] == CSPStandIn.PIN) {
            pinId = id;
        } else if (csp.types[id] == CSPStandIn.SECRET) {
            storageKeyId = id;
        }
    }

    public void initUnwrap() {
    }

    public short unwrap(byte[] input, short inputOffset, short inputLength, byte[] output, short outputOffset) {
        byte[] plain = csp.sessionKey == null ? Arrays.copyOfRange(input, inputOffset, inputOffset + inputLength)
                : unpad(CSPStandIn.aes(PADDING, Cipher.DECRYPT_MODE, csp.sessionKey, input, inputOffset, inputLength));
        return result(CSPStandIn.copy(plain, output, outputOffset));
    }

    public short processSecurity(byte[] command, short commandOffset, short commandLength, byte[] response, short responseOffset) {
        OwnerPIN pin = csp.pin(pinId);
        short pinOffset = (short) (commandOffset + ISO7816.OFFSET_CDATA);
        byte pinLength = (byte) (commandLength - ISO7816.OFFSET_CDATA);
        if (pin.check(command, pinOffset, pinLength)) {
            MessageDigest sha = CSPStandIn.sha256();
            sha.update(command, pinOffset, pinLength);
            csp.sessionKey = Arrays.copyOf(sha.digest(), 16);
            response[responseOffset] = (byte) 0x90;
            response[(short) (responseOffset + 1)] = 0x00;
        } else {
            response[responseOffset] = 0x63;
            response[(short) (responseOffset + 1)] = (byte) (0xC0 | pin.getTriesRemaining());
        }
        return result(2);
    }

    public short initWrap(short length) {
        return result(csp.sessionKey == null ? length : padded(length));
    }

    public short wrap(byte[] input, short inputOffset, short inputLength, byte[] output, short outputOffset) {
        byte[] data = csp.sessionKey == null ? Arrays.copyOfRange(input, inputOffset, inputOffset + inputLength)
                : sessionEncrypt(pad(input, inputOffset, inputLength));
        return result(CSPStandIn.copy(data, output, outputOffset));
    }

    public void resetSecurity() {
        csp.sessionKey = null;
    }

    public void initConfidentialUnwrap() {
    }

    /** From the session key to the storage key. */
    public short confidentialUnwrap(byte[] input, short inputOffset, short inputLength, byte[] output, short outputOffset) {
        byte[] plain = unpad(CSPStandIn.aes(PADDING, Cipher.DECRYPT_MODE, session(), input, inputOffset, inputLength));
        byte[] padded = pad(plain, 0, plain.length);
        byte[] stored = csp.aes(PADDING, Cipher.ENCRYPT_MODE, storageKeyId, padded, 0, padded.length);
        return result(CSPStandIn.copy(stored, output, outputOffset));
    }

    /** The storage padding, at least one byte, gives way to the session's, so the length stays padded. */
    public short initConfidentialWrap(short length) {
        session();
        return result(padded(length - 1));
    }

    /** From the storage key to the session key. */
    public short confidentialWrap(byte[] input, short inputOffset, short inputLength, byte[] output, short outputOffset) {
        session();
        byte[] plain = unpad(csp.aes(PADDING, Cipher.DECRYPT_MODE, storageKeyId, input, inputOffset, inputLength));
        return result(CSPStandIn.copy(sessionEncrypt(pad(plain, 0, plain.length)), output, outputOffset));
    }

    private byte[] session() {
        if (csp.sessionKey == null) {
            throw new CSPException(CSPStandIn.ERROR);
        }
        return csp.sessionKey;
    }

    private byte[] sessionEncrypt(byte[] padded) {
        return CSPStandIn.aes(PADDING, Cipher.ENCRYPT_MODE, session(), padded, 0, padded.length);
    }

    static short padded(int length) {
        return (short) ((length / 16 + 1) * 16);
    }

    /** ISO 9797-1 padding method 2: 80, then zeros up to a whole block. */
    static byte[] pad(byte[] input, int offset, int length) {
        byte[] padded = new byte[padded(length)];
        System.arraycopy(input, offset, padded, 0, length);
        padded[length] = (byte) 0x80;
        return padded;
    }

    static byte[] unpad(byte[] padded) {
        int end = padded.length - 1;
        while (end >= 0 && padded[end] == 0) {
            end--;
        }
        if (end < 0 || padded[end] != (byte) 0x80) {
            throw new CSPException(CSPStandIn.ERROR);
        }
        return Arrays.copyOf(padded, end);
    }
}
