/*
 * Part of the CSP stand-in (see CSPStandIn): what every service object of the CSP shares.
 */
package org.caltalio.csp.standin;

import org.caltalio.csp.CSPException;

abstract class Service {
    final CSPStandIn csp;
    private short last;

    Service(CSPStandIn csp) {
        this.csp = csp;
    }

    /** Keeps a result for assertSensitiveResult and answers it. */
    short result(int result) {
        last = (short) result;
        return last;
    }

    public void assertSensitiveResult(short result) {
        if (result != last) {
            throw new CSPException(CSPStandIn.ERROR);
        }
    }
}
