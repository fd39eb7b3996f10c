/*
 * Stand-in for the card platform's service lookup, which jcardsim lacks. Services are the
 * Shareable objects that the applets installed beside the caller hand out.
 */
package org.caltalio;

import javacard.framework.AID;
import javacard.framework.JCSystem;

public final class GPSystem {

    /**
     * The global service of the applet at serverAID, or null when there is none.
     */
    public static GlobalService getService(AID serverAID, short serviceName) {
        return (GlobalService) JCSystem.getAppletShareableInterfaceObject(serverAID, (byte) (serviceName >> 8));
    }

    public static GPRegistryEntry getRegistryEntry(AID aid) {
        // Ignores aid; GlobalPlatform answers null for an unregistered AID.
        return new GPRegistryEntry();
    }
}
