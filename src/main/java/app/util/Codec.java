package app.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import am.open.chat.emotion.EmojiTextLoader;

final public class Codec {

	/**
	 * Logs without failing when the round trip differs, for example input with leading zeros or
	 * upper-case digits; values above Long.MAX_VALUE throw.
	 */
	public static long parseHexLong(String paramString) {
		long l = Long.parseLong(paramString, 16);
		if (!Long.toHexString(l).equals(paramString))
			EmojiTextLoader.logError();
		return l;
	}

	private static int parseHexInt(String paramString) {
		int k = Integer.parseInt(paramString, 16);
		if (!Integer.toHexString(k).equals(paramString))
			EmojiTextLoader.logError();
		return k;
	}

	public static String intToHex(int paramInt) {
		return Integer.toHexString(paramInt);
	}

	public static String longToHex(long paramLong) {
		return Long.toHexString(paramLong);
	}

	public static String md5Hex(byte[] paramArrayOfByte) {
		if (paramArrayOfByte == null) {
			EmojiTextLoader.logError();
			return "";
		}

		// Null was checked above, so this test alone never rejects anything.
		if (!(paramArrayOfByte instanceof byte[])) {
			EmojiTextLoader.logError();
			return "";
		}

		if (paramArrayOfByte.length == 0) {
			EmojiTextLoader.logError();
			return "";
		}

		byte[] arrayOfByte;
		try {
			arrayOfByte = MessageDigest.getInstance("MD5").digest(paramArrayOfByte);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			EmojiTextLoader.logError();
			EmojiTextLoader.logToFile(e.toString());
			return "";
		}

		// Two hex characters per digest byte, so 16 bytes give 32 characters.
		StringBuilder localStringBuilder = new StringBuilder(arrayOfByte.length << 1);
		// Each byte widens to a signed int; masking with 0xFF restores 0 to 255, so 0xF0 gives f0
		// instead of fffffff0.
		for (int b : arrayOfByte) {
			// Values below 16 need a leading zero, e.g. 0x0a gives 0a.
			if ((b & 0xFF) < 16)
				localStringBuilder.append("0");
			localStringBuilder.append(Integer.toHexString(b & 0xFF));
		}
		return localStringBuilder.toString();
	}

	/**
	 * Passwords go on the wire as the md5 hex of their text.
	 */
	public static String encodePassword(String password) {
		return md5HexOfString(password);
	}

	public static String md5HexOfString(String paramString) {
		if (paramString == null) {
			EmojiTextLoader.logError();
			return "";
		}
		if (!(paramString instanceof String)) {
			EmojiTextLoader.logError();
			return "";
		}
		// Empty input returns an empty string instead of the digest of no bytes.
		if (paramString.length() == 0) {
			EmojiTextLoader.logError();
			return "";
		}

		byte[] arrayOfByte;
		try {
			arrayOfByte = MessageDigest.getInstance("MD5").digest(paramString.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
			localNoSuchAlgorithmException.printStackTrace();
			EmojiTextLoader.logError();
			EmojiTextLoader.logToFile(localNoSuchAlgorithmException.toString());
			return "";
		} catch (UnsupportedEncodingException localUnsupportedEncodingException) {
			localUnsupportedEncodingException.printStackTrace();
			EmojiTextLoader.logError();
			EmojiTextLoader.logToFile(localUnsupportedEncodingException.toString());
			return "";
		}

		StringBuilder localStringBuilder = new StringBuilder(arrayOfByte.length << 1);
		for (int b : arrayOfByte) {
			if ((b & 0xFF) < 16)
				localStringBuilder.append("0");
			localStringBuilder.append(Integer.toHexString(b & 0xFF));
		}
		return localStringBuilder.toString();
	}

	public static String base64Encode(String paramString) {
		if (paramString == null) {
			EmojiTextLoader.logError();
			return "";
		}
		byte[] arrayOfByte;
		try {
			arrayOfByte = paramString.getBytes("UTF8");
		} catch (UnsupportedEncodingException localUnsupportedEncodingException) {
			localUnsupportedEncodingException.printStackTrace();
			EmojiTextLoader.logError();
			return "";
		}
		// NO_WRAP leaves out line breaks so the result stays on one line.
		return Base64.encodeToString(arrayOfByte, Base64.NO_WRAP);
	}

	public static String base64Decode(String paramString) {
		if (paramString == null) {
			EmojiTextLoader.logError();
			return "";
		}

		byte[] arrayOfByte = null;
		try {
			// Malformed input is logged and returns an empty string, which looks the same as
			// decoding empty input.
			arrayOfByte = Base64.decode(paramString, Base64.NO_WRAP);
		} catch (IllegalArgumentException localIllegalArgumentException) {
			EmojiTextLoader.logError();
			EmojiTextLoader.logToFile(paramString);
			System.out.println("string:" + paramString);
			return "";
		}

		String str = null;
		try {
			str = new String(arrayOfByte, "UTF8");
		} catch (UnsupportedEncodingException localUnsupportedEncodingException) {
			localUnsupportedEncodingException.printStackTrace();
			EmojiTextLoader.logError();
			return "";
		}
		return str;
	}
}
