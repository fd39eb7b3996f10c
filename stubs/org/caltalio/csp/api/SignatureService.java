/*
 * Stand-in for the CSP's API: signing and verifying in steps.
 */
package org.caltalio.csp.api;

public interface SignatureService {
    void init(byte keyId, short mode);

    void update(byte[] buffer, short offset, short length);

    short sign(byte[] buffer, short offset, short length, byte[] signature, short signatureOffset);

    short verify(byte[] buffer, short offset, short length, byte[] signature, short signatureOffset, short signatureLength);

    void assertSensitiveResult(short result);
}
