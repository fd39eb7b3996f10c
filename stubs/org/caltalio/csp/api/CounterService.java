/*
 * Stand-in for the CSP's API: counters held in data resources.
 */
package org.caltalio.csp.api;

public interface CounterService {
    void increment(byte id, short amount);
}
