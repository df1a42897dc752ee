/*
 * A single-method callback, switchTheme, of which ThemeLoader keeps a list.
 */
package com.torvivex.client.listener;

public interface ThemeSwitchListener {
	void switchTheme();
}
