/*
 * Shortens detect-point names for display; e.g. "Kitchen1" (8 characters) becomes "Kitch..", while
 * a six-character name stays whole.
 */
package com.evroro.ui;

/**
 * Detect-point ranges; Security only needs the short form of a point name for its grid buttons.
 */
public class RangeSetting {
	private static final int MAX_LENGTH = 6;

	/** Names longer than six characters keep their first five and "..". */
	public static String subString(String name) {
		if (name.length() > MAX_LENGTH) {
			return name.substring(0, MAX_LENGTH - 1) + "..";
		}
		return name;
	}
}
