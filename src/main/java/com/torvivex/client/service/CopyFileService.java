/*
 * Copies an image's cache file, located through BasicAsyncImgLoader.cacheFile, into the public
 * Pictures directory on a new thread. The outcome goes to the caller's handler as a message code.
 * A process-wide instance holds the application context, so initService must run before copyFile;
 * with a null context, cacheFile fails on the worker thread.
 */
package com.torvivex.client.service;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import com.torvivex.client.image.loader.BasicAsyncImgLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the cached file of an image into the pictures folder off the main thread, then posts the
 * outcome to the given handler.
 */
public class CopyFileService {
	/**
	 * These are the message what codes sent to the handler; only COPY_SUCCESS carries an obj, the
	 * target path.
	 */
	public static final int COPY_SUCCESS = 0x1003;
	public static final int NO_SDCARD = 0x1005;
	public static final int COPY_ERROR = 0x1006;
	public static final int NO_CACHED_FILE = 0x1007;
	private static CopyFileService instance = null;
	private Context mContext = null;

	public static synchronized CopyFileService getInstance() {
		if (instance == null) {
			instance = new CopyFileService();
		}
		return instance;
	}

	public void initService(Context context) {
		// Keeping the application context means the long-lived singleton holds no activity.
		mContext = context.getApplicationContext();
	}

	public void copyFile(final Handler handler, final String imageUrl) {
		new Thread() {
			@Override
			public void run() {
				// Without mounted external storage the Pictures directory can't be written, so it
				// stops before any file work.
				if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					handler.sendEmptyMessage(NO_SDCARD);
					return;
				}
				File source = BasicAsyncImgLoader.cacheFile(mContext, imageUrl);
				// Only an image the loader has already downloaded can be copied; nothing is
				// fetched here.
				if (!source.exists()) {
					handler.sendEmptyMessage(NO_CACHED_FILE);
					return;
				}
				File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				// The name is the text after the last slash, so a URL ending in /a/b.jpg gives
				// b.jpg, and one with no slash keeps its whole text. An existing file of that name
				// is overwritten.
				File target = new File(dir, imageUrl.substring(imageUrl.lastIndexOf('/') + 1));
				try {
					// The mkdirs result is ignored; if the directory is still missing, opening the
					// target throws an IOException, which becomes COPY_ERROR.
					dir.mkdirs();
					copy(source, target);
					handler.sendMessage(handler.obtainMessage(COPY_SUCCESS, target.getPath()));
				} catch (IOException e) {
					handler.sendEmptyMessage(COPY_ERROR);
				}
			}
		}.start();
	}

	/**
	 * Streams the bytes through an 8 KB buffer and closes both streams in finally.
	 */
	private static void copy(File source, File target) throws IOException {
		InputStream in = new FileInputStream(source);
		OutputStream out = new FileOutputStream(target);
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
