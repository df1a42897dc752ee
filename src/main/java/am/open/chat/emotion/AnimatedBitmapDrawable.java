package am.open.chat.emotion;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

/**
 * The frames of one emoticon inside a TextView's ImageSpan. A TextView gives span drawables no
 * callback, so this one schedules its frames on the main looper and redraws its host itself. The
 * callback is held here because a Drawable keeps it only weakly.
 */
final class AnimatedBitmapDrawable extends AnimationDrawable implements AnimationControl {
    /**
     * One Handler shared by all instances; frames run on the main thread whichever thread
     * scheduled them.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final Callback hostCallback;

    AnimatedBitmapDrawable(final TextView host) {
        hostCallback = new Callback() {
            @Override
            public void invalidateDrawable(Drawable who) {
                // frames are added on a worker thread, which may not touch the view directly
                host.postInvalidate();
            }

            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when) {
                // who is the token, so unscheduleDrawable removes only this drawable's frames.
                MAIN.postAtTime(what, who, when);
            }

            @Override
            public void unscheduleDrawable(Drawable who, Runnable what) {
                MAIN.removeCallbacks(what, who);
            }
        };
        setCallback(hostCallback);
    }
}
