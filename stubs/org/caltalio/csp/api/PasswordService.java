/*
 * Stand-in for the CSP's API: PINs.
 */
package org.caltalio.csp.api;

public interface PasswordService {
    byte getState(byte id);

    byte getMaxSize(byte id);

    byte getTryCounter(byte id);

    short check(byte id, byte[] buffer, short offset, byte length);

    short isAuthenticated(byte id);

    void reset(byte id);

    void update(byte id, byte[] buffer, short offset, short length);

    void resetAndUnblock(byte id, byte pukId, byte[] buffer, short offset, short length);

    void assertSensitiveResult(short result);
}
