/*
 * Stand-in for the CSP's API: signed statements about the card and its keys.
 */
package org.caltalio.csp.api;

public interface AttestationService {
    void init(byte type);

    void init(byte type, short counterId, short count);

    void init(byte type, byte keyId, byte keyPublicId, byte cspKeyId, byte cspKeyPublicId);

    void updateInputData(byte[] buffer, short offset, short length);

    short computeAttestation(byte[] output, short maxLength);

    void assertSensitiveResult(short result);
}
