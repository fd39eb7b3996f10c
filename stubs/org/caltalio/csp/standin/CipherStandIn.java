/*
 * Part of the CSP stand-in (see CSPStandIn): encryption and decryption in steps, AES-CBC with a
 * zero IV and no padding under a secret, PKCS#1 v1.5 with RSA (encrypting with a public key,
 * decrypting with a private one).
 */
package org.caltalio.csp.standin;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

import org.caltalio.csp.CSPException;
import org.caltalio.csp.api.CipherService;

final class CipherStandIn extends Service implements CipherService {
    static final short MODE_DECRYPT = 1;
    static final short MODE_ENCRYPT = 2;

    private Cipher cipher;

    CipherStandIn(CSPStandIn csp) {
        super(csp);
    }

    public void init(byte keyId, short mode) {
        byte type = csp.types[keyId];
        boolean aes = type == CSPStandIn.SECRET && (mode == MODE_ENCRYPT || mode == MODE_DECRYPT);
        boolean rsa = mode == MODE_ENCRYPT && type == CSPStandIn.RSA_PUBLIC || mode == MODE_DECRYPT && type == CSPStandIn.RSA_PRIVATE;
        if (!aes && !rsa) {
            throw new CSPException(CSPStandIn.ERROR);
        }
        cipher = CSPStandIn.cipher(aes ? "AES/CBC/NoPadding" : "RSA/ECB/PKCS1Padding",
                mode == MODE_ENCRYPT ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, csp.key(keyId));
    }

    public short update(byte[] input, short inputOffset, short inputLength, byte[] output, short outputOffset) {
        return step(input, inputOffset, inputLength, output, outputOffset, false);
    }

    public short doFinal(byte[] input, short inputOffset, short inputLength, byte[] output, short outputOffset) {
        return step(input, inputOffset, inputLength, output, outputOffset, true);
    }

    private short step(byte[] input, short inputOffset, short inputLength, byte[] output, short outputOffset, boolean last) {
        if (cipher == null) {
            throw new CSPException(CSPStandIn.ERROR);
        }
        try {
            return result(last ? cipher.doFinal(input, inputOffset, inputLength, output, outputOffset)
                    : cipher.update(input, inputOffset, inputLength, output, outputOffset));
        } catch (GeneralSecurityException e) {
            throw new CSPException(CSPStandIn.ERROR);
        }
    }
}
