/*
 * Stand-in for the CSP's API: keys, shared secrets and their agreement.
 */
package org.caltalio.csp.api;

public interface KeyService extends ResourceService {
    short getSize(byte id);

    void generate(byte id);

    void computePublicKey(byte privateId, byte publicId);

    void generateKeyPair(byte privateId, byte publicId);

    void computeSharedSecret(byte privateId, byte publicId, byte secretId);

    void derive(byte secretId, byte keyId, byte[] buffer, short offset, short length);

    void initManage(byte id, byte mode);

    short manage(byte[] buffer, short offset, short length);
}
