/*
 * Converts raw protocol bytes into Java values: NUL-ended UTF-8 text, big-endian ints, and grouped
 * phone numbers for display.
 */
package com.evroro.utils;

import java.nio.charset.StandardCharsets;

/**
 * 数据转换工具
 */
public class DataConversion {

	/**
	 * Decodes UTF-8 text. A length of 0 or one past the array means the whole array; the text
	 * ends at the first zero byte. Never returns null.
	 */
	public static String UTF8ByteToString(byte[] data, int length) {
		if (data == null) {
			return "";
		}
		// For example, data {'a','b','c',0,'x'} with length 0 first sets end to 5, then stops at
		// the zero at index 3, giving "abc".
		int end = (length <= 0 || length > data.length) ? data.length : length;
		for (int i = 0; i < end; i++) {
			if (data[i] == 0) {
				end = i;
				break;
			}
		}
		return new String(data, 0, end, StandardCharsets.UTF_8);
	}

	/** Big-endian 4-byte integer. */
	public static int hBytesToInt(byte[] b) {
		// & 0xFF stops sign extension of negative bytes; only the first four bytes are read, and
		// {0,0,1,0} gives 256.
		return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
	}

	/** Groups a phone number's digits for display, e.g. 1234567 -> 123-4567. */
	public static String str2phoneNum(String phone) {
		if (phone == null) {
			return "";
		}
		if (phone.length() <= 4 || !phone.matches("[0-9]+")) {
			return phone;
		}
		// Only the last four digits are split off, so 12345678901 becomes 1234567-8901; a number
		// of four digits or fewer, or any non-digit string, is returned unchanged.
		int head = phone.length() - 4;
		return phone.substring(0, head) + "-" + phone.substring(head);
	}
}
