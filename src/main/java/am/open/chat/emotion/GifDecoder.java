package am.open.chat.emotion;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Reads an emoticon image; read() returns 0 once a frame was decoded, 2 when the stream is
 * missing or holds no image.
 */
final class GifDecoder {
	private Bitmap frame;

	int read(InputStream in) {
		frame = in == null ? null : BitmapFactory.decodeStream(in);
		return frame == null ? 2 : 0;
	}

	Bitmap getFrame(int n) {
		return frame;
	}

	Bitmap nextFrame() {
		return frame;
	}

	int getFrameCount() {
		return frame == null ? 0 : 1;
	}

	int getDelay(int n) {
		return 100;
	}
}
