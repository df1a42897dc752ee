/*
 * Holds one full-size image keyed by imageKey, both as raw file bytes in data and as a decoded
 * bitmap, and persists it through the PersistentData base. isEnabled must pass before load or
 * save: it refuses an empty key and derives the stored names from the key each time it runs, so
 * imageKey may be set after construction. load fills data and bitmap from the stored file, and
 * save writes data when present and otherwise compresses bitmap.
 */
package app.imagecache;

import app.util.Codec;
import app.util.PersistentData;

import am.open.chat.emotion.EmojiTextLoader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FullImage extends PersistentData {
    public String imageKey = "";
    public byte[] data;

    public FullImage() {
        super();
        addInternalSubDir("II");
        addExternalSubDir("IMImage");
        plainName = true;
    }

    @Override
    public final boolean isEnabled() {
        if (this.imageKey.length() == 0) {
            return false;
        }
        // internalName is the MD5 hex of the key, and externalName the key plus .jpg; key abc
        // gives abc.jpg.
        this.internalName = Codec.md5HexOfString(imageKey);
        this.externalName = imageKey + ".jpg";
        return true;
    }

    @Override
    public final boolean load() {
        if (!isEnabled()) {
            EmojiTextLoader.logError();
            return false;
        }
        if (!exists()) {
            return false;
        }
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
            // available() is taken as the whole file length and one read fills the array; the
            // bytes are kept so save can write them back without re-encoding.
            data = new byte[fileInputStream.available()];
            fileInputStream.read(data);
            fileInputStream.close();
        }
        catch (IOException e) {
            return false;
        }
        if (data == null) {
            return false;
        }
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            return false;
        }
        return true;
    }

    @Override
    public final void save() {
        if (!isEnabled()) {
            EmojiTextLoader.logError();
            return;
        }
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
            // Reached only when data is null; the bitmap is re-encoded as JPEG at quality 50, so
            // what is stored is a recompressed copy.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fileOutputStream);
            try {
                fileOutputStream.flush();
                fileOutputStream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
                EmojiTextLoader.logError();
            }
        }
    }

    public Bitmap bitmap;
}
