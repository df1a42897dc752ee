package am.open.chat.util;

import android.util.Log;

/**
 * Wraps android.util.Log under the shared tag "IM_YQ"; when enabled is false every method does
 * nothing.
 */
public final class ImLog {
    private static final String LOG_TAG = "IM_YQ";
    /**
     * This is the only switch for all output; it is never changed here, so logging is always on.
     */
    private static boolean enabled = true;

    /**
     * Send an error message.
     * 
     * @param message The message you would like logged.
     */
    public static void error(String message) {
        if (enabled) {
            Log.e(LOG_TAG, message);
        }
    }

    /**
     * Send an error message.
     * 
     * @param tag The tag the message will be logged to. This will override the default tag.
     * @param message The message you would like logged.
     */
    private static void errorTagged(String tag, String message) {
        if (enabled) {
            Log.e(tag, message);
        }
    }

    /**
     * Send an info message.
     * 
     * @param message The message you would like logged.
     */
    private static void info(String message) {
        if (enabled) {
            Log.i(LOG_TAG, message);
        }
    }

    /**
     * Send an info message.
     * 
     * @param tag The tag the message will be logged to. This will override the default tag.
     * @param message The message you would like logged.
     */
    private static void infoTagged(String tag, String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }

    /**
     * Send a verbose message.
     * 
     * @param message The message you would like logged.
     */
    private static void verbose(String message) {
        if (enabled) {
            Log.v(LOG_TAG, message);
        }
    }

    /**
     * Send a verbose message.
     * 
     * @param tag The tag the message will be logged to. This will override the default tag.
     * @param message The message you would like logged.
     */
    private static void verboseTagged(String tag, String message) {
        if (enabled) {
            Log.v(tag, message);
        }
    }

    /**
     * Send a debug message.
     * 
     * @param message
     *            The message you would like logged.
     */
    private static void debug(String message) {
        if (enabled) {
            Log.d(LOG_TAG, message);
        }
    }

    /**
     * Send a debug message.
     * 
     * @param tag
     *            The tag the message will be logged to. This will override the default tag.
     * @param message
     *            The message you would like logged.
     */
    private static void debugTagged(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }
}
