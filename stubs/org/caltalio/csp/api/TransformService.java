/*
 * Stand-in for the CSP's API: re-encryption from one key to another.
 */
package org.caltalio.csp.api;

public interface TransformService {
    void init(byte fromKeyId, short toKeyId);

    short doFinal(byte[] input, short inputOffset, short inputLength, byte[] output, short outputOffset);

    void assertSensitiveResult(short result);
}
