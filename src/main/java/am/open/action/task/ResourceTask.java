package am.open.action.task;

import app.runtime.AppContext;
import im.action.ImAction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Fetches the emoticon pack (the 1402-byte index followed by the files, as
 * EmoticonLoader.writeGifFiles reads it) into data. The pack ships with the app as an asset.
 */
public final class ResourceTask extends ImAction {
    private static final String PACK_ASSET = "imGif.pack";

    public int appId;
    public String appKey;
    public byte[] data;

    @Override
    public void runStep(int step) {
        InputStream in = null;
        try {
            in = AppContext.getContext().getAssets().open(PACK_ASSET);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // The loop stops when read returns -1 at the end of the stream.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            data = out.toByteArray();
        } catch (IOException e) {
            // On a read error, data keeps its earlier value and the task ends with the error.
            finishWithError("emoticon pack unreadable: " + e.getMessage());
            return;
        } finally {
            if (in != null) {
                try {
                    // A failed close is ignored, since the bytes are already copied.
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        // Reached only after a full read; the done listener then writes the files from data.
        finish();
    }

    @Override
    public void execute() {
    }
}
