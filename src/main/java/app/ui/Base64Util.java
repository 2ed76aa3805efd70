/*
 * Static helpers that pass their arguments straight to android.util.Base64 and return its result
 * unchanged. The constructor is private, so the class is never instantiated.
 */
package app.ui;

import android.util.Base64;

/**
 * Base64 coding for stored values and image data; hands on to android.util.Base64 with the same
 * flags.
 */
public final class Base64Util {
	private Base64Util() {
	}

	public static byte[] decode(String input, int flags) {
		return Base64.decode(input, flags);
	}

	public static byte[] decode(byte[] input, int flags) {
		return Base64.decode(input, flags);
	}

	public static String encodeToString(byte[] input, int flags) {
		return Base64.encodeToString(input, flags);
	}
}
