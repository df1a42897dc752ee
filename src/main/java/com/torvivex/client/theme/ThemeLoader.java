/*
 * Holds theme-switch listeners in a plain ArrayList with no synchronisation, so calls belong on
 * one thread. Adding a listener twice keeps both entries, and removal drops only the first match.
 */
package com.torvivex.client.theme;

import com.torvivex.client.listener.ThemeSwitchListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the screens that listen for theme switches.
 */
public class ThemeLoader {
	private final List<ThemeSwitchListener> listeners = new ArrayList<ThemeSwitchListener>();

	public void addThemeSwitchListener(ThemeSwitchListener listener) {
		listeners.add(listener);
	}

	public void removeThemeSwitchListener(ThemeSwitchListener listener) {
		listeners.remove(listener);
	}
}
