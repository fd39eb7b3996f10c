/*
 * Drives one PIN operation per call, picked by ins, on the password service of a CSP found through
 * a global service lookup. The operations are login, logout, a test that exhausts the PIN try
 * counter, unblocking with the PUK, and changing the PIN. Each password is passed as a buffer,
 * offset and length taken from static fields.
 */
package org.caltalio.csp.samples;

import javacard.framework.AID;
import javacard.framework.JCSystem;
import javacard.framework.SensitiveArrays;

import org.caltalio.GPRegistryEntry;
import org.caltalio.GPSystem;
import org.caltalio.GlobalService;
import org.caltalio.csp.CSPException;
import org.caltalio.csp.api.CSP;
import org.caltalio.csp.api.PasswordService;

public class PasswordSamples {
	static final byte LOGIN = 1;
	static final byte LOGOUT = 2;
	static final byte BLOCK_TEST = 3;	
	static final byte UNBLOCK = 4;
	static final byte CHANGE_PIN = 5;
	
	static final byte PIN_ID = 1;
	static final byte PUK_ID = 2;
	static byte ins = 0x01;
	static byte pinLength = 0;
	static byte wrongPinLength = 0;
	static byte pukLength = 0;
	static byte newPwdLength = 0;
	
	static byte[] CSP_AID_DATA = new byte[0];
	static byte[] pinBuffer = new byte[0];
	static byte[] wrongPinBuffer = new byte[0];
	static byte[] pukBuffer = new byte[0];
	static byte[] newPwdBuffer = new byte[0];
	static short pinOffset = 0;
	static short wrongPinOffset = 0;
	static short pukOffset = 0;
	static short newPwdOffset = 0;
	
	public static void sample() {
		AID cspAID = JCSystem.lookupAID(CSP_AID_DATA, (short)0, (byte)CSP_AID_DATA.length);
		GlobalService cspGlobalService = GPSystem.getService(cspAID, (short)0x8B00);
			
		AID clientAID = JCSystem.getAID();
		GPRegistryEntry clientRegistryEntry = GPSystem.getRegistryEntry(clientAID);
		
		CSP csp = (CSP) cspGlobalService.getServiceInterface(clientRegistryEntry, (short)0x8B00, null, (short)0, (short)0);
		PasswordService pwdService = csp.getPasswordService();

		switch (ins) {
			case LOGIN:
				{
					short validated = pwdService.check(PIN_ID, pinBuffer, pinOffset, pinLength);
					pwdService.assertSensitiveResult(validated);
					// Login success is read back from isAuthenticated and compared with 0x7878,
					// apart from the value that check returned.
					if (pwdService.isAuthenticated(PIN_ID) == 0x7878) {
						// Successful Login
					}
				}
				break;
			case LOGOUT:
				pwdService.reset(PIN_ID);
				break;
			case BLOCK_TEST:
				{
					short tries = pwdService.getTryCounter(PIN_ID);
					// The loop bound is inclusive, so it makes tries + 1 wrong checks: with 3
					// tries left it checks 4 times, then reads the state to compare with 0x80.
					for (short i = 0; i <= tries; i++) {
						pwdService.check(PIN_ID, wrongPinBuffer, wrongPinOffset, wrongPinLength);
					}
					if (pwdService.getState(PIN_ID) == (byte)0x80) {
						// Do something here when the PIN has been blocked
					}	
				}
				break;
			case UNBLOCK:
				if (pwdService.getState(PIN_ID) == (byte)0x80) {
					// The PUK check's return value is not read. Any CSPException from
					// resetAndUnblock is caught, and the case ends without rethrowing it.
					pwdService.check(PUK_ID, pukBuffer, pukOffset, pukLength);
					try {
						pwdService.resetAndUnblock(PIN_ID, PUK_ID, newPwdBuffer, newPwdOffset, newPwdLength);
					} catch (CSPException cspe) {
					}
				}
				break;
			case CHANGE_PIN:
				// The PIN is checked first in the same call, and then update sets the new value
				// from newPwdBuffer. A CSPException from update or from the integrity check is
				// caught, and the case ends without rethrowing it.
				pwdService.check(PIN_ID, pinBuffer, pinOffset, pinLength);
				try {
					pwdService.update(PIN_ID, newPwdBuffer, newPwdOffset, newPwdLength);
					SensitiveArrays.assertIntegrity(newPwdBuffer);
				} catch (CSPException cspe) {
				}
				break;
		}
	}
}
