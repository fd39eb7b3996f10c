/*
 * Stand-in for the CSP's API: the state of the CSP's resources.
 */
package org.caltalio.csp.api;

public interface ResourceService {
    byte getState(byte id);

    void clear(byte id);

    void clearTransient();
}
