package am.open.chat.emotion;

import android.graphics.Bitmap;

import java.io.InputStream;

/**
 * Decodes the frames of a GIF through Glide's GIF decoder. read returns 0 for a decoded GIF, 1 for
 * data that is not a GIF and 2 for a stream that cannot be read (null included); it closes the
 * stream and leaves frame 0 current, so nextFrame goes on with frame 1.
 */
final class GifDecoder {
    private final com.bumptech.glide.gifdecoder.GifDecoder decoder = new com.bumptech.glide.gifdecoder.GifDecoder(
            new com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider() {
                @Override
                public Bitmap obtain(int width, int height, Bitmap.Config config) {
                    // Each frame gets its own new bitmap rather than one taken from a pool.
                    return Bitmap.createBitmap(width, height, config);
                }

                @Override
                public void release(Bitmap bitmap) {
                    // every frame handed out stays in use by its caller
                }
            });

    int read(InputStream in) {
        // A content length of 0 tells the decoder the length is unknown.
        int status = decoder.read(in, 0);
        if (status != com.bumptech.glide.gifdecoder.GifDecoder.STATUS_OK) {
            return status;
        }
        // Glide's decoder also answers OK for data that is not a GIF, with no frames.
        if (decoder.getFrameCount() == 0) {
            return com.bumptech.glide.gifdecoder.GifDecoder.STATUS_FORMAT_ERROR;
        }
        getFrame(0);
        return status;
    }

    int getFrameCount() {
        return decoder.getFrameCount();
    }

    int getDelay(int n) {
        return decoder.getDelay(n);
    }

    /**
     * Draws the frames from the first up to frame n, each over the one before it, and returns frame n.
     */
    Bitmap getFrame(int n) {
        // Each frame may draw over the ones before it, so frame n is rebuilt from the start;
        // getFrame(3) decodes four frames.
        decoder.resetFrameIndex();
        Bitmap frame = null;
        for (int i = 0; i <= n; i++) {
            frame = nextFrame();
        }
        return frame;
    }

    Bitmap nextFrame() {
        // After resetFrameIndex, the first advance lands on frame 0.
        decoder.advance();
        return decoder.getNextFrame();
    }
}
