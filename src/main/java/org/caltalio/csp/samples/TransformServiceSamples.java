/*
 * Moves data from being held under a transport key to a storage key, or back, in one call, with
 * the direction chosen by ins. Each case gets a fresh TransformService, inits it with the source
 * key and then the target key, and converts the whole input with doFinal.
 */
package org.caltalio.csp.samples;

import javacard.framework.AID;
import javacard.framework.JCSystem;

import org.caltalio.GPRegistryEntry;
import org.caltalio.GPSystem;
import org.caltalio.GlobalService;
import org.caltalio.csp.api.CSP;
import org.caltalio.csp.api.TransformService;

public class TransformServiceSamples {
	static final byte CONVERT_TRANSPORT_TO_STORAGE = 1;
	static final byte CONVERT_STORAGE_TO_TRANSPORT = 2;
	
	static final byte TRANSPORT_KEY_ID = 1;
	static final byte STORAGE_KEY_ID = 2;
	
	static byte ins = 0x00;
	static byte[] CSP_AID_DATA = new byte[0];
	static byte[] transportData = new byte[0];
	static byte[] storageData = new byte[0];
	static short transportDataLen;
	static short storageDataLen;
	
	public static void sample() {
		AID cspAID = JCSystem.lookupAID(CSP_AID_DATA, (short)0, (byte)CSP_AID_DATA.length);
		GlobalService cspGlobalService = GPSystem.getService(cspAID, (short)0x8B00);
		
		AID clientAID = JCSystem.getAID();
		GPRegistryEntry clientRegistryEntry = GPSystem.getRegistryEntry(clientAID);
		
		CSP csp = (CSP)cspGlobalService.getServiceInterface(clientRegistryEntry, (short)0x8B00, null, (short)0, (short)0);
		TransformService transformService = csp.makeTransformService();

		switch (ins) {
			case CONVERT_TRANSPORT_TO_STORAGE:
				// Init names the key that the data is under, then the key it goes to.
				transformService.init(TRANSPORT_KEY_ID, STORAGE_KEY_ID);
				// The output length is stored in a static field, so storageDataLen from this case
				// becomes the input length when the reverse case runs on a later call.
				storageDataLen = transformService.doFinal(transportData, (short)0, transportDataLen, storageData, (short)0);
				transformService.assertSensitiveResult(storageDataLen);
				break;
				
			case CONVERT_STORAGE_TO_TRANSPORT:
				// This mirrors the first case: the key IDs and the buffers swap places.
				transformService.init(STORAGE_KEY_ID, TRANSPORT_KEY_ID);
				transportDataLen = transformService.doFinal(storageData, (short)0, storageDataLen, transportData, (short)0);
				transformService.assertSensitiveResult(transportDataLen);
				break;
		}
	}
}
