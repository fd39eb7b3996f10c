/*
 * Stand-in for the CSP's API: certificate import and export in steps.
 */
package org.caltalio.csp.api;

public interface CertificateService {
    void initManage(byte id, byte mode, short keyId);

    short getManagedLength(byte id);

    short updateManage(byte[] buffer, short offset, short length);

    short manage(byte[] buffer, short offset, short length);

    void assertSensitiveResult(short result);
}
