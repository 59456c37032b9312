/*
 * Tracks telephony call state in the static phoneRinging flag, which is true only while ringing
 * and false once idle or off-hook.
 */
package com.pellalia;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class MonoPhoneStateListener extends PhoneStateListener {

	public static Boolean phoneRinging = false;

	public void onCallStateChanged(int state, String incomingNumber) {
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			phoneRinging = false;
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			// whether it comes from outgoing call or an answered incoming call
			phoneRinging = false;
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			phoneRinging = true;
			break;
		// Other states leave the flag as it was.
		default:
			break;
		}
	}
}
