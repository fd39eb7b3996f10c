/*
 * Stand-in for the CSP's API: encryption and decryption in steps.
 */
package org.caltalio.csp.api;

public interface CipherService {
    void init(byte keyId, short mode);

    short update(byte[] input, short inputOffset, short inputLength, byte[] output, short outputOffset);

    short doFinal(byte[] input, short inputOffset, short inputLength, byte[] output, short outputOffset);

    void assertSensitiveResult(short result);
}
