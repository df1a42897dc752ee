/*
 * Runs on the worker thread that setAnimatedText starts and builds one animated drawable for each
 * matched tag. For each tag it decodes the file named by the key in ImageStorage's GIF directory.
 * If decoding succeeds, every frame becomes a timed frame; otherwise one cached or freshly loaded
 * bitmap becomes a single frame. The drawables are stored in the owner's spansByView under its
 * lock before ApplySpansRunnable is posted to the handler, so stop calls can reach them before
 * they start.
 */
package am.open.chat.emotion;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import am.open.chat.util.EmoticonLoader;
import am.open.chat.util.ImageStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

final class LoadSpansRunnable implements Runnable {

    /**
     * Supplies spansByView, the shared map this pass registers its drawables in.
     */
    private EmojiTextLoader owner;
    private final String text;
    private final List tags;
    private final TextView view;
    private final Handler handler;
    private final int selectionStart;

    LoadSpansRunnable(EmojiTextLoader owner, String text, List tags, TextView view, Handler handler, int selectionStart) {
        this.owner = owner;
        this.text = text;
        this.tags = tags;
        this.view = view;
        this.handler = handler;
        this.selectionStart = selectionStart;
    }

    public final void run() {

        int count = tags.size();
        SpannableString span = new SpannableString(text);
        List drawables = new ArrayList();
        for (int i = 0; i < count; i++) {
            AnimatedBitmapDrawable animation = new AnimatedBitmapDrawable(view);
            GifDecoder decoder = new GifDecoder();
            FileInputStream input = null;
            // A missing file leaves input null and is passed to decoder.read as is; the stream is never
            // closed here.
            try {
                input = new FileInputStream(new File(ImageStorage.getGifDir(), ((EmojiTextLoader.ImageTag) tags.get(i)).key));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            int status = decoder.read(input);

            BitmapDrawable d = null;
            String key = ((EmojiTextLoader.ImageTag) tags.get(i)).key;
            Bitmap bitmap = (Bitmap) EmoticonLoader.bitmapCache.get(key);
            // status is compared with Glide's STATUS_OK constant; any other status takes the
            // single-frame branch.
            if (status == com.bumptech.glide.gifdecoder.GifDecoder.STATUS_OK) {
                // gif
                if (bitmap != null) {
                    d = new BitmapDrawable(bitmap);
                } else {
                    bitmap = decoder.getFrame(0);
                    d = new BitmapDrawable(bitmap);
                    EmoticonLoader.bitmapCache.put(key, bitmap);
                }

                animation.addFrame(d, decoder.getDelay(0));
                // Frames 1 onward come from nextFrame in order, and frame b gets getDelay(b).
                for (int b = 1; b < decoder.getFrameCount(); b++) {
                    animation.addFrame(new BitmapDrawable(decoder.nextFrame()), decoder.getDelay(b));
                }
            } else {

                // Any exception while loading the still bitmap is swallowed, leaving this drawable
                // with no frame but still spanned and registered.
                try {
                    if (bitmap != null) {
                        d = new BitmapDrawable(bitmap);
                    } else {
                        bitmap = EmoticonLoader.loadBitmap(key);
                        d = new BitmapDrawable(bitmap);
                        EmoticonLoader.bitmapCache.put(key, bitmap);
                    }
                    // The lone frame gets a delay of 1000.
                    animation.addFrame(d, 1000);
                } catch (Exception e) {
                }
            }

            // Uses the same faceWidth by faceHeight bounds as the still images from applySpans.
            animation.setBounds(0, 0, EmoticonLoader.faceWidth, EmoticonLoader.faceHeight);
            // Not one-shot, so the frames repeat.
            animation.setOneShot(false);
            span.setSpan(new ImageSpan(animation, ImageSpan.ALIGN_BOTTOM), ((EmojiTextLoader.ImageTag) tags.get(i)).start, ((EmojiTextLoader.ImageTag) tags.get(i)).end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            drawables.add(animation);
        }
        // Registered before posting, so a new setAnimatedText on this view or a stop call can stop
        // these drawables; this replaces any list already stored for the view.
        synchronized (owner.spansByView) {
            owner.spansByView.put(view, drawables);
        }
        handler.post(new ApplySpansRunnable(this, view, span, selectionStart,
                drawables));
    }
}
