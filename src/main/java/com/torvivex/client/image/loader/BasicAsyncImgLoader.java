package com.torvivex.client.image.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.torvivex.client.task.UserTask;
import com.torvivex.client.util.LogUtil;
import com.torvivex.client.util.NetHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads images by URL into ImageViews off the main thread. Each image is kept in a file cache (which
 * CopyFileService saves from) and in a memory cache that myGc empties.
 */
public class BasicAsyncImgLoader {
	private static final Map<String, Bitmap> memoryCache = new HashMap<String, Bitmap>();

	public static File cacheFile(Context context, String url) {
		// The file name is the hex of the URL's hashCode, so two URLs with equal hashCode share
		// one file.
		return new File(new File(context.getCacheDir(), "images"), Integer.toHexString(url.hashCode()) + ".img");
	}

	/** Shows the image of url in view; the view's tag becomes url. */
	public static void load(final ImageView view, final String url) {
		// The tag is set before anything else, so a late result for an earlier URL on this view is
		// dropped in onPostExecute.
		view.setTag(url);
		Bitmap cached;
		synchronized (memoryCache) {
			cached = memoryCache.get(url);
		}
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		final File file = cacheFile(view.getContext(), url);
		new UserTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					if (!file.exists()) {
						file.getParentFile().mkdirs();
						NetHelper.download(url, file);
					}
					Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
					synchronized (memoryCache) {
						// A failed decode stores null. get then reads it as a miss, so the next
						// load decodes the file again.
						memoryCache.put(url, bitmap);
					}
					return bitmap;
				} catch (Exception e) {
					LogUtil.e("BasicAsyncImgLoader", url + ": " + e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// Skipped when the view has since been given another URL, as happens when a view
				// is reused.
				if (bitmap != null && url.equals(view.getTag())) {
					view.setImageBitmap(bitmap);
				}
			}
		}.execute();
	}

	public static void myGc() {
		synchronized (memoryCache) {
			memoryCache.clear();
		}
	}
}
