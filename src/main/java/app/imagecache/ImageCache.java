/*
 * Process-wide memo of loaded images: one map holds FullImage entries under the bare key and
 * ThumbImage entries under key_width_height. The new object is stored whether or not its load
 * succeeded, so each key misses at most once and a failed load keeps returning the same empty
 * object.
 */
package app.imagecache;

import am.open.chat.emotion.EmojiTextLoader;

import im.user.InputValidator;

import java.util.HashMap;

public final class ImageCache {
    private static volatile ImageCache instance;
    private HashMap cache = new HashMap();

    private ImageCache() {
    }

    /**
     * Double-checked locking; the volatile field makes the constructed instance visible to other
     * threads.
     */
    public static ImageCache getInstance() {
        if (instance == null) {
            synchronized (ImageCache.class) {
                if (instance == null) {
                    instance = new ImageCache();
                }
            }
        }
        return instance;
    }

    public final FullImage getOriginal(final String imageKey) {
        // Keys that fail isValidFileId return null and are never cached.
        if (!InputValidator.isValidFileId(imageKey)) {
            EmojiTextLoader.logError();
            return null;
        }
        FullImage result = (FullImage)cache.get(imageKey);
        if (result == null) {
            result = new FullImage();
            result.imageKey = imageKey;
            result.load();
            cache.put(imageKey, result);
        }
        else {
            if (!(result instanceof FullImage)) {
                EmojiTextLoader.logError();
                return null;
            }
        }
        return result;
    }

    public final ThumbImage getThumbnail(final String imageKey, final int width, final int height) {
        if (imageKey.length() == 0) {
            EmojiTextLoader.logError();
            return null;
        }
        if (width == 0) {
            EmojiTextLoader.logError();
            return null;
        }
        if (height == 0) {
            EmojiTextLoader.logError();
            return null;
        }
        // Key abc at 64 by 48 is stored as abc_64_48. Zero sizes were refused above, but negative
        // ones pass through.
        String search = imageKey + "_" + width + "_" + height;
        ThumbImage result = (ThumbImage)cache.get(search);
        if (result == null) {
            result = new ThumbImage();
            result.imageKey = imageKey;
            result.width = width;
            result.height = height;
            result.load();
            cache.put(search, result);
        }
        else {
            if (!(result instanceof ThumbImage)) {
                EmojiTextLoader.logError();
                return null;
            }
        }
        return result;
    }
}
