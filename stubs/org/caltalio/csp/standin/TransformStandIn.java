/*
 * Part of the CSP stand-in (see CSPStandIn): re-encryption that decrypts under one secret and
 * encrypts under another, both AES-CBC with a zero IV and no padding.
 */
package org.caltalio.csp.standin;

import javax.crypto.Cipher;

import org.caltalio.csp.api.TransformService;

final class TransformStandIn extends Service implements TransformService {
    private byte fromKeyId;
    private byte toKeyId;

    TransformStandIn(CSPStandIn csp) {
        super(csp);
    }

    public void init(byte fromKeyId, short toKeyId) {
        this.fromKeyId = fromKeyId;
        this.toKeyId = (byte) toKeyId;
    }

    public short doFinal(byte[] input, short inputOffset, short inputLength, byte[] output, short outputOffset) {
        byte[] plain = csp.aes("NoPadding", Cipher.DECRYPT_MODE, fromKeyId, input, inputOffset, inputLength);
        byte[] data = csp.aes("NoPadding", Cipher.ENCRYPT_MODE, toKeyId, plain, 0, plain.length);
        return result(CSPStandIn.copy(data, output, outputOffset));
    }
}
