/*
 * Converts strings and bytes to and from standard Base64 through java.util.Base64, with strings
 * taken as UTF-8.
 */
package eu.pelviria.praxis.common;

import java.nio.charset.Charset;
import java.util.Base64;

/**
 * Base64 on java.util.Base64; malformed input throws IllegalArgumentException.
 */
public class Base64Coder {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String encodeString(String s) {
		return new String(encode(s.getBytes(UTF8)));
	}

	public static String decodeString(String s) {
		// Reads the decoded bytes as UTF-8, so decodeString(encodeString("é")) returns "é" by way
		// of "w6k=".
		return new String(decode(s), UTF8);
	}

	public static char[] encode(byte[] in) {
		return Base64.getEncoder().encodeToString(in).toCharArray();
	}

	public static byte[] decode(String s) {
		return Base64.getDecoder().decode(s);
	}
}
