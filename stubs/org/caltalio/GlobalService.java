/*
 * Stand-in for the card platform's global service: an applet hands it out to give its clients
 * the service interface that they ask for.
 */
package org.caltalio;

import javacard.framework.Shareable;

public interface GlobalService extends Shareable {
    Shareable getServiceInterface(GPRegistryEntry clientEntry, short serviceName, byte[] buffer, short offset, short length);
}
