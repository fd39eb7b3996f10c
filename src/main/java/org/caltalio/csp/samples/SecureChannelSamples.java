/*
 * Builds a secure channel service on each call and adds four resources to it, then handles one
 * command chosen by ins: authenticate, end the channel, or echo a request back. Authenticate and
 * echo follow the same pattern. They unwrap the input into a plain buffer and produce a response,
 * then call initWrap with the response length and wrap the response into outputBuffer. All lengths
 * and buffers sit in static fields.
 */
package org.caltalio.csp.samples;

import javacard.framework.AID;
import javacard.framework.JCSystem;
import javacard.framework.SensitiveArrays;
import javacard.framework.Util;

import org.caltalio.GPRegistryEntry;
import org.caltalio.GPSystem;
import org.caltalio.GlobalService;
import org.caltalio.csp.api.CSP;
import org.caltalio.csp.api.SecureChannelService;

public class SecureChannelSamples {
	static final byte INS_AUTHENTICATE = 1;
	static final byte INS_TERMINATE = 2;
	static final byte INS_ECHO = 3;
	
	static final byte PACE_PIN_ID = 1;
	static final byte CA2_KEY_ID = 2;
	static final byte TA_AT_CERT_ID = 3;
	static final byte TA_AT_LINKED_CERT_ID = 4;
	
	static byte ins = 0x00;
	static byte[] CSP_AID_DATA = new byte[0];
	static byte[] inputBuffer = new byte[0];	
	static byte[] apduData = new byte[0];
	static byte[] responseAPDU = new byte[0];
	static byte[] requestBuffer = new byte[0];
	static byte[] responseBuffer = new byte[0];
	static byte[] outputBuffer = new byte[0];	
	static short inputLen = 0;
	static short apduLen;
	static short requestLen;
	static short responseLen;
	static short outputLen;
	
	public static void sample() {
		AID cspAID = JCSystem.lookupAID(CSP_AID_DATA, (short)0, (byte)CSP_AID_DATA.length);
		GlobalService cspGlobalService = GPSystem.getService(cspAID, (short)0x8B00);
		
		AID clientAID = JCSystem.getAID();
		GPRegistryEntry clientRegistryEntry = GPSystem.getRegistryEntry(clientAID);
		
		// Get a CSP reference
		CSP csp = (CSP) cspGlobalService.getServiceInterface(clientRegistryEntry, (short)0x8B00, null, (short)0, (short)0);
		
		// Create a Secure Channel service
		SecureChannelService secChannelService = csp.makeSecureChannelService((byte)0x12);
		
		// Add the resources used by the secure channel
		secChannelService.init(PACE_PIN_ID);
		secChannelService.init(TA_AT_CERT_ID);
		secChannelService.init(TA_AT_LINKED_CERT_ID);
		secChannelService.init(CA2_KEY_ID);
		
		switch (ins) {
			case INS_AUTHENTICATE:
				secChannelService.initUnwrap();
				
				// unwrap reads inputLen bytes from inputBuffer and returns the plain length. That
				// length then bounds the input to processSecurity.
				apduLen = secChannelService.unwrap(inputBuffer, (short)0, inputLen, apduData, (short)0);
				// apduData contains the command APDU, repositioned at the beginning of the buffer
				secChannelService.assertSensitiveResult(apduLen);
				
				// Process the APDU
				responseLen = secChannelService.processSecurity(apduData, (short)0, apduLen, responseAPDU, (short)0);
				// responseAPDU contains the response APDU
				SensitiveArrays.assertIntegrity(responseAPDU);
				
				// The output length comes from initWrap, which is given the plain response length
				// before wrap runs. The value wrap returns is not read.
				outputLen = secChannelService.initWrap(responseLen);
				secChannelService.wrap(responseAPDU, (short)0, responseLen, outputBuffer, (short)0);
				// outputBuffer now contains the wrapped response APDU
				SensitiveArrays.assertIntegrity(responseAPDU);
				secChannelService.assertSensitiveResult(outputLen);
				SensitiveArrays.assertIntegrity(outputBuffer);
				break;
				
			case INS_TERMINATE:
				// Terminate secure channel
				secChannelService.resetSecurity();
				break;
				
			case INS_ECHO:

				secChannelService.initUnwrap();
				requestLen = secChannelService.unwrap(inputBuffer, (short)0, inputLen, requestBuffer, (short)0);
				
				/* 
				 * Use requestBuffer 
				 */
				secChannelService.assertSensitiveResult(requestLen);
				
				// The reply is a six-byte header followed by the request. With requestLen 10,
				// responseLen is 16, byte 0 holds 16, bytes 1 to 5 hold "echo:", and the request
				// is copied to bytes 6 to 15. Byte 0 keeps only the low eight bits of responseLen.
				responseLen = (short)(requestLen + 6);
				responseBuffer[0] = (byte)responseLen;
				responseBuffer[1] = 'e';
				responseBuffer[2] = 'c';
				responseBuffer[3] = 'h';
				responseBuffer[4] = 'o';
				responseBuffer[5] = ':';
				// Copy request data to the responseBuffer buffer
				Util.arrayCopy(requestBuffer, (short)0, responseBuffer, (short)6, requestLen);
				SensitiveArrays.assertIntegrity(requestBuffer);

				// As in authenticate, initWrap sizes the output from the plain length, and wrap
				// then fills outputBuffer from offset 0.
				outputLen = secChannelService.initWrap(responseLen);
				secChannelService.wrap(responseBuffer, (short)0, responseLen, outputBuffer, (short)0);
				// outputBuffer now contains the wrapped response APDU
				secChannelService.assertSensitiveResult(outputLen);
				SensitiveArrays.assertIntegrity(outputBuffer);
				break;
		}
	}
}
