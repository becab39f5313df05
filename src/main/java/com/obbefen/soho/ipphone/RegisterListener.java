/*
 * Declares the callback that reports a registration result for a line and registration id.
 */
package com.obbefen.soho.ipphone;

public interface RegisterListener {
	void onRegistrationStateChanged(int line, int regid, int success);
}
