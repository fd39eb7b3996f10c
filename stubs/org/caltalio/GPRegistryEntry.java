/*
 * Stand-in for the card platform's registry entry of an applet. The CSP stand-in serves every
 * client alike, so the entry holds nothing.
 */
package org.caltalio;

public final class GPRegistryEntry {
}
