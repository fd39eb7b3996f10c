/*
 * Stand-in for the card platform's registry entry of an applet: it names the applet by its AID.
 */
package org.caltalio;

import javacard.framework.AID;

public final class GPRegistryEntry {
    final AID aid;

    GPRegistryEntry(AID aid) {
        this.aid = aid;
    }
}
