package com.torvivex.client.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings: the referer of the deal screens and whether the guide was seen.
 */
public class SharedPreUtil {
	private static final String PREFS = "torvivex_client";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void saveReferer(Context context, String referer) {
		// commit writes to disk before it returns.
		prefs(context).edit().putString("referer", referer).commit();
	}

	public static boolean isGuideSeen(Context context) {
		// This is false until setGuideSeen has been called once. Nothing here sets it back.
		return prefs(context).getBoolean("guide_seen", false);
	}

	public static void setGuideSeen(Context context) {
		prefs(context).edit().putBoolean("guide_seen", true).commit();
	}
}
