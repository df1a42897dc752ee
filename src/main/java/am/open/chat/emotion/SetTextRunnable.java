/*
 * Posted by setAnimatedText when no code matched; it sets the plain text on the view's thread and,
 * in an EditText, puts the caret back at selectionStart.
 */
package am.open.chat.emotion;

import android.widget.EditText;
import android.widget.TextView;

final class SetTextRunnable implements Runnable {

    private EmojiTextLoader owner;
	private final TextView view;
	private final String text;
	private final int selectionStart;

	SetTextRunnable(EmojiTextLoader owner, TextView view,
			String text, int selectionStart) {
		this.view = view;
		this.text = text;
		this.selectionStart = selectionStart;
	}

	public final void run() {
		view.setText(text);
		if (view instanceof EditText) {
			((EditText) view).setSelection(selectionStart);
		}
	}
}
