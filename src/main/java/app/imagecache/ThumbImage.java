/*
 * Holds a scaled copy of an image at one width and height, stored under names derived from the key
 * and size, with a companion ThumbInfo per key listing the saved sizes. load reads its own file,
 * or else scales the original from ImageCache, or else scales a larger saved thumbnail found
 * through ThumbInfo; both built cases encode JPEG bytes and call save. save writes the file and
 * then adds the size to ThumbInfo, and that record is what lets the third load path find the
 * thumbnail later.
 */
package app.imagecache;

import app.util.Codec;
import app.util.PersistentData;

import am.open.chat.emotion.EmojiTextLoader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public final class ThumbImage extends PersistentData {
    public String imageKey = "";
    public int width;
    public int height;
    public byte[] data;

    public ThumbImage() {
        super();
        addInternalSubDir("II");
        addExternalSubDir("IMImage");
    }

    @Override
    public final boolean isEnabled() {
        if (imageKey.length() == 0) {
            return false;
        }
        if (width == 0) {
            EmojiTextLoader.logError();
            return false;
        }
        if (height == 0) {
            EmojiTextLoader.logError();
            return false;
        }
        // Key abc at 64 by 48 gives internal name <md5 of abc>_64_48 and external name
        // abc_64_48.jpg, so each size has its own file.
        this.internalName = Codec.md5HexOfString(imageKey) + "_" + this.width + "_" + this.height;
        this.externalName = imageKey + "_" + this.width + "_" + this.height + ".jpg";
        return true;
    }

    // records which thumbnail sizes of an image have been saved
    static final class ThumbInfo extends PersistentData {
        public ThumbInfo() {
            super();
            addInternalSubDir("II");
            addExternalSubDir("IMImage");
        }
        private String imageKey = "";
        /**
         * Used as a set: keys are width_height strings and the values put are only ever true.
         */
        private HashMap<String, Boolean> sizes = new HashMap<String, Boolean>();

        @Override
        public final boolean isEnabled() {
            if (imageKey.length() == 0) {
                return false;
            }
            // The suffixes keep this record apart from the thumbnail files in the same
            // sub-directories, e.g. abcthumbinfo.txt for key abc.
            this.internalName = Codec.md5HexOfString(imageKey) + "_" + "ti";
            this.externalName = imageKey + "thumbinfo.txt";
            return true;
        }
    }

    /*
     * 1. load from the stored file if it exists
     * 2. else scale down the original image if it is loaded
     * 3. else scale down the first stored thumbnail that is at least as large
     */
    @Override
    public final boolean load() {
        if (!isEnabled()) {
            return false;
        }
        if (exists()) {
            File file = new File(getFilePath());
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(file);
            }
            catch (FileNotFoundException e) {
                EmojiTextLoader.logError();
                return false;
            }
            try {
                data = new byte[fileInputStream.available()];
                fileInputStream.read(data);
                fileInputStream.close();
            }
            catch (IOException e) {
                EmojiTextLoader.logError();
                return false;
            }
            if (data == null) {
                EmojiTextLoader.logError();
                return false;
            }
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) {
                EmojiTextLoader.logError();
                return false;
            }
            return true;
        }
        // getOriginal returns null for keys that isValidFileId rejects, and a cached FullImage
        // whose file was missing has a null bitmap; either case falls through to the ThumbInfo
        // search.
        FullImage fullImage = ImageCache.getInstance().getOriginal(imageKey);
        if (fullImage != null && fullImage.bitmap != null) {
            if (fullImage.data == null) {
                EmojiTextLoader.logError();
                return false;
            }
            // Scales straight to width by height, ignoring the original aspect ratio, with
            // filtering off.
            Bitmap scaled = Bitmap.createScaledBitmap(fullImage.bitmap, width, height, false);
            if (scaled == null) {
                EmojiTextLoader.logError();
                return false;
            }
            bitmap = scaled;
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            boolean succ = bitmap.compress(Bitmap.CompressFormat.JPEG, 50, os);
            if (!succ) {
                EmojiTextLoader.logError();
                try {
                    os.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                    EmojiTextLoader.logError();
                }
                return false;
            }
            // Filling data makes save take its prefer-data branch and write these bytes directly.
            data = os.toByteArray();
            try {
                os.close();
            }
            catch (IOException e) {
                e.printStackTrace();
                EmojiTextLoader.logError();
                return false;
            }
            save();
            return true;
        }
        ThumbInfo thumbInfo = new ThumbInfo();
        thumbInfo.imageKey = imageKey;
        if (!thumbInfo.load()) {
            return false;
        }
        if (thumbInfo.sizes.keySet().size() == 0) {
            return false;
        }
        int tWidth = 0;
        int tHeight = 0;
        // Takes the first recorded size covering both dimensions in HashMap iteration order, not
        // the smallest. For 64_64, 128_128 can be picked while 32_32 and 200_50 never qualify. A
        // key that does not split into two parts ends the search with false.
        Iterator<String> iter = thumbInfo.sizes.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            String[] array = key.split("_");
            if (array.length != 2) {
                EmojiTextLoader.logError();
                return false;
            }
            int w = Integer.parseInt(array[0]);
            int h = Integer.parseInt(array[1]);
            if (w >= this.width && h >= this.height) {
                tWidth = w;
                tHeight = h;
                break;
            }
        }
        // Zero means no recorded size covered the request.
        if (tWidth == 0) {
            return false;
        }
        // The own size is recorded yet its file was not found above. Fetching it would build a
        // fresh ThumbImage under the same cache key, because getThumbnail stores an entry only
        // after its load returns, and that load would reach this point again without end.
        if (tWidth == this.width && tHeight == this.height) {
            EmojiTextLoader.logError();
            return false;
        }
        // This nested fetch may itself run load for the larger size, which can in turn scale from
        // a still larger one.
        ThumbImage tThumbImage = ImageCache.getInstance().getThumbnail(this.imageKey, tWidth, tHeight);
        if (tThumbImage.bitmap == null) {
            EmojiTextLoader.logError();
            return false;
        }
        bitmap = Bitmap.createScaledBitmap(tThumbImage.bitmap, width, height, false);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        boolean succ = bitmap.compress(Bitmap.CompressFormat.JPEG, 50, os);
        if (!succ) {
            EmojiTextLoader.logError();
            try {
                os.close();
            }
            catch (IOException e) {
                e.printStackTrace();
                EmojiTextLoader.logError();
            }
            return false;
        }
        data = os.toByteArray();
        try {
            os.close();
        }
        catch (IOException e) {
            e.printStackTrace();
            EmojiTextLoader.logError();
            return false;
        }
        save();
        return true;
    }

    @Override
    public final void save() {
        if (!isEnabled()) {
            EmojiTextLoader.logError();
            return;
        }
        // Either branch records the size in ThumbInfo, for the fallback in load.
        if (data != null) { // prefer data
            writeBytes(data, getFilePath());
        }
        else {
            if (bitmap == null) {
                EmojiTextLoader.logError();
                return;
            }
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(getFilePath());
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
                EmojiTextLoader.logError();
                return;
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fileOutputStream);
            try {
                fileOutputStream.flush();
                fileOutputStream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
                EmojiTextLoader.logError();
                return;
            }
        }
        // The load result is ignored, so the size is added and saved whether or not an earlier
        // record was read.
        ThumbInfo thumbInfo = new ThumbInfo();
        thumbInfo.imageKey = imageKey;
        thumbInfo.load();
        String key = this.width + "_" + this.height;
        thumbInfo.sizes.put(key, true);
        thumbInfo.save();
    }

    public Bitmap bitmap;

}
