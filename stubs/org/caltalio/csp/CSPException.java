/*
 * Stand-in for the CSP's exception: a service throws it when a call breaks its rules.
 */
package org.caltalio.csp;

import javacard.framework.CardRuntimeException;

public class CSPException extends CardRuntimeException {

    public CSPException(short reason) {
        super(reason);
    }
}
