/*
 * Runs through the handler that LoadSpansRunnable posts it to, once the animated spans are built.
 * It puts the span-bearing text in the view, restores the caret in editable views, and then starts
 * each animated drawable.
 */
package am.open.chat.emotion;

import android.text.SpannableString;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

final class ApplySpansRunnable implements Runnable {

    private LoadSpansRunnable loader;
    private final TextView view;
    private final SpannableString spannable;
    private final int selectionStart;
    private final List spans;

    ApplySpansRunnable(LoadSpansRunnable loader, TextView view,
                       SpannableString spannable, int selectionStart, List spans) {
        this.view = view;
        this.spannable = spannable;
        this.selectionStart = selectionStart;
        this.spans = spans;
    }

    public final void run() {
        // The caret is set after setText because setting the text moves it, and the drawables
        // start only once the text holding them is in place.
        view.setText(spannable);
        if (view instanceof EditText) {
            ((EditText) view).setSelection(selectionStart);
        }
        // Each element is cast to AnimatedBitmapDrawable, so any other type in spans throws
        // ClassCastException.
        for (int i = 0; i < spans.size(); i++) {
            ((AnimatedBitmapDrawable) spans.get(i)).start();
        }

    }

}
