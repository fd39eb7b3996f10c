/*
 * Stand-in for the CSP's API: export of a resource out of the card, and its import back, in steps.
 */
package org.caltalio.csp.api;

public interface OffloadingService {
    void initManage(byte id, byte mode, short keyId);

    short getManagedLength(byte id);

    short updateManage(byte[] buffer, short offset, short length);

    short manage(byte[] buffer, short offset, short length);

    void assertSensitiveResult(short result);
}
