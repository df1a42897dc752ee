/*
 * Small static conversions: hex text to and from int and long, MD5 digests rendered as lowercase
 * hex, and Base64 over UTF-8 text. The hex parsers let NumberFormatException through. Every other
 * failure is reported through EmojiTextLoader and returned as an empty string, so callers must
 * treat "" as the failure value.
 */
package app.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import am.open.chat.emotion.EmojiTextLoader;

final public class Codec {

	public static long parseHexLong(String hex) {
		long value = Long.parseLong(hex, 16);
		// The parsed value is printed back and compared. Input such as "0ff" or "FF" parses to 255
		// but prints as "ff", so it is reported, though 255 is still returned.
		if (!Long.toHexString(value).equals(hex))
			EmojiTextLoader.logError();
		return value;
	}

	private static int parseHexInt(String hex) {
		int value = Integer.parseInt(hex, 16);
		if (!Integer.toHexString(value).equals(hex))
			EmojiTextLoader.logError();
		return value;
	}

	public static String intToHex(int value) {
		return Integer.toHexString(value);
	}

	public static String longToHex(long value) {
		return Long.toHexString(value);
	}

	public static String md5Hex(byte[] bytes) {
		// Null and zero-length input both give "" rather than a digest, so the MD5 of an empty
		// array is never produced.
		if (bytes == null) {
			EmojiTextLoader.logError();
			return "";
		}

		if (!(bytes instanceof byte[])) {
			EmojiTextLoader.logError();
			return "";
		}

		if (bytes.length == 0) {
			EmojiTextLoader.logError();
			return "";
		}

		byte[] digest;
		try {
			digest = MessageDigest.getInstance("MD5").digest(bytes);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			EmojiTextLoader.logError();
			EmojiTextLoader.logToFile(e.toString());
			return "";
		}

		StringBuilder hex = new StringBuilder(digest.length << 1);
		// Each byte widens to a signed int, and masking with 0xFF maps -1 to 255 ("ff"). Values
		// under 16 get a leading zero, so 10 becomes "0a", and a 16-byte digest always yields 32
		// characters.
		for (int b : digest) {
			if ((b & 0xFF) < 16)
				hex.append("0");
			hex.append(Integer.toHexString(b & 0xFF));
		}
		return hex.toString();
	}

	/**
	 * Passwords go on the wire as the md5 hex of their text.
	 */
	public static String encodePassword(String password) {
		return md5HexOfString(password);
	}

	public static String md5HexOfString(String text) {
		if (text == null) {
			EmojiTextLoader.logError();
			return "";
		}
		if (!(text instanceof String)) {
			EmojiTextLoader.logError();
			return "";
		}
		if (text.length() == 0) {
			EmojiTextLoader.logError();
			return "";
		}

		byte[] digest;
		try {
			// The text is hashed as its UTF-8 bytes, so the digest does not depend on the
			// platform's default charset.
			digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			EmojiTextLoader.logError();
			EmojiTextLoader.logToFile(e.toString());
			return "";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			EmojiTextLoader.logError();
			EmojiTextLoader.logToFile(e.toString());
			return "";
		}

		StringBuilder hex = new StringBuilder(digest.length << 1);
		for (int b : digest) {
			if ((b & 0xFF) < 16)
				hex.append("0");
			hex.append(Integer.toHexString(b & 0xFF));
		}
		return hex.toString();
	}

	public static String base64Encode(String text) {
		if (text == null) {
			EmojiTextLoader.logError();
			return "";
		}
		byte[] bytes;
		try {
			bytes = text.getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			EmojiTextLoader.logError();
			return "";
		}
		// NO_WRAP keeps the output on one line with no line breaks.
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	public static String base64Decode(String encoded) {
		if (encoded == null) {
			EmojiTextLoader.logError();
			return "";
		}

		byte[] bytes = null;
		try {
			// Malformed Base64 throws IllegalArgumentException here; the input is logged and ""
			// returned.
			bytes = Base64.decode(encoded, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			EmojiTextLoader.logError();
			EmojiTextLoader.logToFile(encoded);
			System.out.println("string:" + encoded);
			return "";
		}

		String str = null;
		try {
			str = new String(bytes, "UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			EmojiTextLoader.logError();
			return "";
		}
		return str;
	}
}
