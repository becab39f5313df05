/*
 * Holds a call's type for the call log, incoming by default, and its start time.
 */
package com.obbefen.soho.ipphone;

import android.provider.CallLog.Calls;

/** One call's entry for the call log. */
public class CallInfo {
	public int type = Calls.INCOMING_TYPE;
	public long start_time = 0;
}
