/*
 * Runs one step of an offloaded import or export per call, chosen by the static ins value, on the
 * offloading service of a CSP found through a global service lookup. Each call looks up the CSP
 * and fetches the service again, then does one init, update or final step. Import steps read
 * inBuffer, and export steps work in outBuffer at outOffset. Lengths go into static fields, so
 * they outlast the call.
 */
package org.caltalio.csp.samples;

import javacard.framework.AID;
import javacard.framework.JCSystem;
import javacard.framework.Util;

import org.caltalio.GPRegistryEntry;
import org.caltalio.GPSystem;
import org.caltalio.GlobalService;
import org.caltalio.csp.api.CSP;
import org.caltalio.csp.api.OffloadingService;

public class OffloadingSamples {
	static final byte IMPORT_INIT = 1;
	static final byte IMPORT_UPDATE = 2;
	static final byte IMPORT_DOFINAL = 3;
	static final byte EXPORT_INIT = 4;
	static final byte EXPORT_UPDATE = 5;
	static final byte EXPORT_DOFINAL = 6;
	
	static final byte RESOURCE_ID = 1;
	static final byte CIPHER_KEY_ID = 2;
	
	static byte ins = 0x01;
	static byte[] CSP_AID_DATA = new byte[0];
	static byte[] inBuffer = new byte[0];
	static byte[] outBuffer = new byte[0];
	static short resourceLength;
	static short len;
	static short outOffset = 0x05;
	static short outLen = 0x0;
	
	public static void sample() {
		// The same lookup runs on every call. The CSP applet's AID comes from CSP_AID_DATA, and
		// the calling applet's registry entry is handed to getServiceInterface with the same
		// 0x8B00 value passed to getService.
		AID cspAID = JCSystem.lookupAID(CSP_AID_DATA, (short)0, (byte)CSP_AID_DATA.length);
		GlobalService cspGlobalService = GPSystem.getService(cspAID, (short)0x8B00);
		
		AID clientAID = JCSystem.getAID();
		GPRegistryEntry clientRegistryEntry = GPSystem.getRegistryEntry(clientAID);
		
		CSP csp = (CSP) cspGlobalService.getServiceInterface(clientRegistryEntry, (short)0x8B00, null, (short)0, (short)0);
		OffloadingService offloadingService = csp.getOffloadingService();
		
		switch (ins) {

			///////////////////////////////////////////////////////////////////
			case IMPORT_INIT:
				// Import and export both init RESOURCE_ID under CIPHER_KEY_ID and differ only in
				// the second argument: 0x05 here and 0x06 for export.
				offloadingService.initManage(RESOURCE_ID, (byte)0x05, CIPHER_KEY_ID);
				break;
				
			case IMPORT_UPDATE:
				//inBuffer = imported ciphertext
				len = offloadingService.updateManage(inBuffer, (short)0, (short)inBuffer.length);
				offloadingService.assertSensitiveResult(len);
				break;
				
			case IMPORT_DOFINAL:
				//inBuffer = imported ciphertext
				len = offloadingService.manage(inBuffer, (short)0, (short)inBuffer.length);
				offloadingService.assertSensitiveResult(len);
				break;
				
			///////////////////////////////////////////////////////////////////
			case EXPORT_INIT:
				offloadingService.initManage(RESOURCE_ID, (byte)0x06, CIPHER_KEY_ID);
				resourceLength = offloadingService.getManagedLength(RESOURCE_ID);
				// The managed length is written big-endian as two bytes, so with outOffset 5 it
				// fills outBuffer[5] and outBuffer[6], and outBuffer must hold at least seven
				// bytes.
				Util.setShort(outBuffer, outOffset, resourceLength);
				break;		
				
			case EXPORT_UPDATE:
				//outBuffer = buffer for exported message
				len = offloadingService.updateManage(outBuffer, outOffset, outLen);
				offloadingService.assertSensitiveResult(len);
				break;
				
			case EXPORT_DOFINAL:
				//outBuffer = buffer for exported message
				len = offloadingService.manage(outBuffer, outOffset, outLen);
				offloadingService.assertSensitiveResult(len);
				break;
		}
	}
}
