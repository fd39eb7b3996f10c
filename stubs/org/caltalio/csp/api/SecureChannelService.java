/*
 * Stand-in for the CSP's API: a secure channel that wraps and unwraps APDUs.
 */
package org.caltalio.csp.api;

public interface SecureChannelService {
    void init(byte id);

    void initUnwrap();

    short unwrap(byte[] input, short inputOffset, short inputLength, byte[] output, short outputOffset);

    short processSecurity(byte[] command, short commandOffset, short commandLength, byte[] response, short responseOffset);

    short initWrap(short length);

    short wrap(byte[] input, short inputOffset, short inputLength, byte[] output, short outputOffset);

    void resetSecurity();

    void assertSensitiveResult(short result);
}
