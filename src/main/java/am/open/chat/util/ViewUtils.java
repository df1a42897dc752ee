/*
 * Static helper that finds a view by id under a root.
 */
package am.open.chat.util;

import android.view.View;

public final class ViewUtils {
    private ViewUtils() {
    }

    public static View findView(View root, int id) {
        return root.findViewById(id);
    }
}
