/*
 * Clears CSP resources, selected by ins: either all transient ones or the shared secret resource
 * alone. The ResourceService comes from csp.getKeyService on each call.
 */
package org.caltalio.csp.samples;

import javacard.framework.AID;
import javacard.framework.JCSystem;

import org.caltalio.GPRegistryEntry;
import org.caltalio.GPSystem;
import org.caltalio.GlobalService;
import org.caltalio.csp.api.CSP;
import org.caltalio.csp.api.ResourceService;

public class ResourceServiceSamples {
	static final byte RESOURCE_CLEAR = 2;
	static final byte RESOURCE_CLEAR_TRANSIENT = 1;
	
	static final byte SHARED_SECRET_ID = 1;
	
	static byte ins = 0x00;
	static byte[] CSP_AID_DATA = new byte[0];

	public static void sample() {
		AID cspAID = JCSystem.lookupAID(CSP_AID_DATA, (short)0, (byte)CSP_AID_DATA.length);
		GlobalService cspGlobalService = GPSystem.getService(cspAID, (short)0x8B00);
		
		AID clientAID = JCSystem.getAID();
		GPRegistryEntry clientRegistryEntry = GPSystem.getRegistryEntry(clientAID);
		
		CSP csp = (CSP) cspGlobalService.getServiceInterface(clientRegistryEntry, (short)0x8B00, null, (short)0, (short)0);
		ResourceService resourceService = csp.getKeyService();

		switch (ins) {
			case RESOURCE_CLEAR_TRANSIENT:
				resourceService.clearTransient();
				break;
			case RESOURCE_CLEAR:
				// The shared secret is cleared only when getState does not return 1, so a resource
				// already in state 1 is left as it is.
				if (resourceService.getState(SHARED_SECRET_ID) != 1) {
					resourceService.clear(SHARED_SECRET_ID);
				}
				break;
		}
	}
}
