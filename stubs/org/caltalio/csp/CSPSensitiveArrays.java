/*
 * Stand-in for the CSP's integrity sensitive arrays. A Java array cannot alias part of another,
 * so a view is only made from offset 0, and is then the backing array itself.
 */
package org.caltalio.csp;

import org.caltalio.csp.api.CSP;

public final class CSPSensitiveArrays {

    public static byte[] makeIntegritySensitiveArrayView(byte[] backing, short offset, short length, CSP csp) {
        if (offset != 0) {
            throw new CSPException((short) 0x6A86);
        }
        return backing;
    }
}
