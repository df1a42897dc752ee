package com.torvivex.client.config;

import android.os.Environment;

import java.io.File;

/**
 * The client's file locations: UpdateService downloads update files into the APK folder, and
 * clearAPKFile deletes what is left there.
 */
public class AppConfig {
	private static AppConfig instance = null;

	/**
	 * Creates the single instance on first use. It is synchronized so that two threads cannot each
	 * create one.
	 */
	public static synchronized AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
		}
		return instance;
	}

	public File getApkDir() {
		return new File(Environment.getExternalStorageDirectory(), "torvivex/apk");
	}

	/**
	 * Deletes only the direct entries of the APK folder. listFiles gives null when the folder is
	 * missing, and then nothing happens.
	 */
	public void clearAPKFile() {
		File[] files = getApkDir().listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}
}
