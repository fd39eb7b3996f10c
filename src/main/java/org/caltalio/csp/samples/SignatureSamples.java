/*
 * Runs one signing or verifying step per call, chosen by ins, with the init, update and final
 * steps split across separate calls. Signing uses SIG_KEY_ID and verifying uses SIG_KEY_ID_PUBLIC.
 * Each runs on its own SignatureService held in a static field, so one process can be mid-way
 * while the other runs.
 */
package org.caltalio.csp.samples;

import javacard.framework.AID;
import javacard.framework.JCSystem;
import javacard.framework.SensitiveArrays;

import org.caltalio.GPRegistryEntry;
import org.caltalio.GPSystem;
import org.caltalio.GlobalService;
import org.caltalio.csp.api.CSP;
import org.caltalio.csp.api.SignatureService;

public class SignatureSamples {
	static final byte SIGN_INIT = 1;
	static final byte SIGN_UPDATE = 2;
	static final byte SIGN_SIGN = 3;
	static final byte VERIFY_INIT = 4;        
	static final byte VERIFY_UPDATE = 5;
	static final byte VERIFY_SIGN = 6;
	
	static final byte SIG_KEY_ID = 0; //Not static : resource ID of private key
	static final byte SIG_KEY_ID_PUBLIC = 1; //Not static : resource ID of public key
	static byte ins = 0x00;
	static byte[] CSP_AID_DATA = new byte[0];
	static byte[] data = new byte[0];
	static byte[] signature = new byte[0];
	static byte[] outputBuffer = new byte[0];
	
	static short outputLength;
	static short result;
	// Made once and kept, so that the state set by an init step serves the steps after it.
	static SignatureService signingService;
	static SignatureService verificationService;
	
	public static void sample() {
		AID cspAID = JCSystem.lookupAID(CSP_AID_DATA, (short)0, (byte)CSP_AID_DATA.length);
		GlobalService cspGlobalService = GPSystem.getService(cspAID, (short)0x8B00);
		
		AID clientAID = JCSystem.getAID();
		GPRegistryEntry clientRegistryEntry = GPSystem.getRegistryEntry(clientAID);
		
		CSP csp = (CSP) cspGlobalService.getServiceInterface(clientRegistryEntry, (short)0x8B00, null, (short)0, (short)0);
		// Both services are created together on the first call, so testing signingService alone
		// shows whether both exist. Later calls reuse them even though csp is fetched anew.
		if (signingService == null) {
			// Two service instances keep the signing and verifying states apart.
			signingService = csp.makeSignatureService();
			verificationService = csp.makeSignatureService();
		}

		switch (ins) {
			case SIGN_INIT:
				// Mode 1 signs and mode 2 verifies.
				signingService.init(SIG_KEY_ID, (short)1);
				break;
		
			case SIGN_UPDATE:
				signingService.update(data, (short)0, (short)data.length);
				break;
				
			case SIGN_SIGN:
				// sign takes the data as its final input, writes the signature to outputBuffer
				// from offset 0, and returns the signature's length.
				outputLength = signingService.sign(data, (short)0, (short)data.length, outputBuffer, (short)0);
				signingService.assertSensitiveResult(outputLength);
				SensitiveArrays.assertIntegrity(outputBuffer);
				break;
				
			case VERIFY_INIT:
				verificationService.init(SIG_KEY_ID_PUBLIC, (short)2);
				break;
			
			case VERIFY_UPDATE:
				verificationService.update(data, (short)0, (short)data.length);		
				break;
				
			case VERIFY_SIGN:
				// verify takes the final data and the whole signature array. Its return value is
				// kept in the static result field and then passed to assertSensitiveResult.
				result = verificationService.verify(data, (short)0, (short)data.length, signature, (short)0, (short)signature.length);
				verificationService.assertSensitiveResult(result);
				break;
		}
	}
}
