package am.open.chat.emotion;

import android.graphics.drawable.AnimationDrawable;
import android.widget.TextView;

/**
 * An animated emoticon shown inside a TextView's text.
 */
public class AnimatedBitmapDrawable extends AnimationDrawable {
	public AnimatedBitmapDrawable(TextView host) {
	}
}
