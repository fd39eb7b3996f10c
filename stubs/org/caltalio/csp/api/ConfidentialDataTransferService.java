/*
 * Stand-in for the CSP's API: a secure channel that also moves data between the session and storage keys.
 */
package org.caltalio.csp.api;

public interface ConfidentialDataTransferService extends SecureChannelService {
    void initConfidentialUnwrap();

    short confidentialUnwrap(byte[] input, short inputOffset, short inputLength, byte[] output, short outputOffset);

    short initConfidentialWrap(short length);

    short confidentialWrap(byte[] input, short inputOffset, short inputLength, byte[] output, short outputOffset);
}
