package com.torvivex.client.theme;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Resolves the current theme's resources by name; the default theme is the app's own resources.
 */
public class ThemeResManager {
	private static ThemeResManager instance = null;
	private final ThemeLoader mThemeLoader = new ThemeLoader();

	/**
	 * appContext is not used, and every caller gets the same instance.
	 */
	public static synchronized ThemeResManager getInstance(Context appContext) {
		if (instance == null) {
			instance = new ThemeResManager();
		}
		return instance;
	}

	public ThemeLoader getThemeLoader() {
		return mThemeLoader;
	}

	public Drawable getDrawable(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		// getIdentifier returns 0 for an unknown name, which gives null here rather than an
		// exception.
		return id == 0 ? null : context.getResources().getDrawable(id);
	}
}
