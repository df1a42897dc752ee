/*
 * Writes debug entries to text files under the app storage directory and echoes values to the
 * Android log under the IMSDK tag. File paths come from AppContext: the storage directory plus a
 * file name chosen by whether the app is debuggable. Most helpers route through the same-named
 * static methods on EmojiTextLoader rather than calling one another directly. writeLog opens,
 * appends and closes the file on every call, so no file handle is held between entries.
 */
package app.log;

import am.open.chat.emotion.EmojiTextLoader;
import app.runtime.AppContext;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DebugLog {
    /**
     * Returns the normal log path: debuggable builds get a readable file name, others a short one,
     * both inside AppContext.getStorageDir(), which is resolved and cached on first use.
     */
    public static String getLogPath() {
        String name = AppContext.isDebuggable() ? "DTLog.txt" : "DL";

        return new File(AppContext.getStorageDir(), name).toString();
    }

    /**
     * Same scheme as getLogPath but for the error log, so error and normal entries land in
     * separate files in the same directory.
     */
    public static String getErrorLogPath() {
        String name = AppContext.isDebuggable() ? "DTErrorLog.txt"
                : "DEL";

        return new File(AppContext.getStorageDir(), name).toString();
    }

    /**
     * Passes a null message with the non-error flag.
     */
    private static void logEmpty() {
        EmojiTextLoader.writeLog(null, false);
    }

    /**
     * Each primitive logger first reports a caller frame through logStackFrame(4), then prints the
     * value, converted by String.valueOf, at info level under the IMSDK tag.
     */
    private static void logBoolean(boolean value) {
        EmojiTextLoader.logStackFrame(4);

        Log.i("IMSDK", String.valueOf(value));
    }

    private static void logByte(byte value) {
        EmojiTextLoader.logStackFrame(4);

        Log.i("IMSDK", String.valueOf(value));
    }

    private static void logFloat(float value) {
        EmojiTextLoader.logStackFrame(4);

        Log.i("IMSDK", String.valueOf(value));
    }

    private static void logInt(int value) {
        EmojiTextLoader.logStackFrame(4);

        Log.i("IMSDK", String.valueOf(value));
    }

    private static void logLong(long value) {
        EmojiTextLoader.logStackFrame(4);

        Log.i("IMSDK", String.valueOf(value));
    }

    /**
     * True only if the path exists and is a directory; a regular file at that path gives false.
     */
    private static boolean isDirectory(String path) {
        File f = new File(path);

        return f.exists() && f.isDirectory();
    }

    /**
     * Writes the same marker twice, once with the error flag set and once without, then also
     * prints it to the Android error log.
     */
    public static void logError() {
        EmojiTextLoader.writeLog("Error Occured!", true);
        EmojiTextLoader.writeLog("Error Occured!", false);

        Log.e("IMSDK", "Error Occured!");
    }

    /**
     * Creates the directory and any missing parents when nothing is at the path or the path is not
     * a directory. mkdirs returns false on failure, including when a regular file occupies the
     * path, and that is only reported, never thrown.
     */
    public static void ensureDir(String directory) {
        File dir = new File(directory);

        if (!dir.exists() || !dir.isDirectory()) {
            if (!dir.mkdirs())
                EmojiTextLoader.logError();
        }
    }

    /**
     * Requests level consecutive frames starting at index 4, one frame further up the caller chain
     * each time; level 3 requests frames 4, 5 and 6, and level 0 or less requests none.
     */
    private static void logLevels(int level) {
        int firstLevel = 4;

        for (int i = 0; i < level; i++) {
            EmojiTextLoader.logStackFrame(i + firstLevel);
        }
    }

    public static void logMessage(String msg) {
        EmojiTextLoader.writeLog(msg, false);
    }

    /**
     * A null detail is printed as the text null rather than passing null to Log.i.
     */
    private static void logDetail(String detail) {
        EmojiTextLoader.logStackFrame(4);

        if (detail == null) {
            Log.i("IMSDK", "null");
        } else {
            Log.i("IMSDK", detail);
        }
    }

    /**
     * Deletes the error log, then the normal log. A failed delete, including one where the file
     * does not exist, is reported but does not stop the second delete.
     */
    private static void clearLogs() {
        File log = new File(EmojiTextLoader.getErrorLogPath());

        if (!log.delete()) EmojiTextLoader.logError();

        log = new File(EmojiTextLoader.getLogPath());

        if (!log.delete()) EmojiTextLoader.logError();
    }

    /**
     * Reads the error log line by line and rejoins the lines with CRLF, so the result uses those
     * separators whatever the file held. Any read failure, even one partway through, resets the
     * text to empty and logs the exception text.
     */
    @SuppressWarnings("unused")
    private static String readLog() {
        String line = "";
        String text = "";

        try {
            FileReader fr = new FileReader(EmojiTextLoader.getErrorLogPath());
            BufferedReader br = new BufferedReader(fr, 500);

            while ((line = br.readLine()) != null) {
                text += line;
                text += "\r\n";
            }
            br.close();
            fr.close();
        } catch (FileNotFoundException e) {
            text = "";
            EmojiTextLoader.logError();
            EmojiTextLoader.logToFile(e.toString());
        } catch (IOException e) {
            text = "";
            EmojiTextLoader.logError();
            EmojiTextLoader.logToFile(e.toString());
        }
        return text;
    }

    /**
     * Builds an entry from a timestamp and up to three stack frames at indexes 4, 5 and 6. Index 0
     * of getStackTrace() is the top of the stack, so higher indexes lie further up the caller
     * chain. The entry is then appended, with the message, to the error log or the normal log
     * according to error.
     */
    private static void writeLog(String msg, boolean error) {
        // "HH" is the 24-hour clock, so morning and evening times differ.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.getDefault());

        String dateString = formatter.format(new Date());
        // Every line ends with two spaces before CRLF, and that padding is kept throughout the
        // entry.
        String write = dateString + "  \r\n  \r\n";

        write += ("File:" + Thread.currentThread().getStackTrace()[4].getFileName()
                + "  \r\n---Line:" + Thread.currentThread().getStackTrace()[4].getLineNumber()
                + "  \r\n---Class:" + Thread.currentThread().getStackTrace()[4].getClassName()
                + "  \r\n---Method:" + Thread.currentThread().getStackTrace()[4].getMethodName()
                + "  \r\n  \r\n");

        // Frames 5 and 6 are appended only when the trace has that many entries, so shallow call
        // chains still produce an entry.
        if (Thread.currentThread().getStackTrace().length > 5) {
            write += ("File:" + Thread.currentThread().getStackTrace()[5].getFileName()
                    + "  \r\n---Line:" + Thread.currentThread().getStackTrace()[5].getLineNumber()
                    + "  \r\n---Class:" + Thread.currentThread().getStackTrace()[5].getClassName()
                    + "  \r\n---Method:" + Thread.currentThread().getStackTrace()[5].getMethodName()
                    + "  \r\n  \r\n");
        }

        if (Thread.currentThread().getStackTrace().length > 6) {
            write += ("File:" + Thread.currentThread().getStackTrace()[6].getFileName()
                    + "  \r\n---Line:" + Thread.currentThread().getStackTrace()[6].getLineNumber()
                    + "  \r\n---Class:" + Thread.currentThread().getStackTrace()[6].getClassName()
                    + "  \r\n---Method:" + Thread.currentThread().getStackTrace()[6].getMethodName()
                    + "  \r\n  \r\n");
        }

        // Opens the file in append mode on every call. Write errors are swallowed, so logging
        // never throws into the caller; the writer is closed either way.
        FileWriter fw = null;
        try {
            // The second FileWriter argument appends and creates a missing file. If the directory
            // is missing, the constructor throws and the entry is silently dropped.
            fw = new FileWriter(error ? EmojiTextLoader.getErrorLogPath()
                    : EmojiTextLoader.getLogPath(), true);

            fw.append("  \r\n");
            fw.append("  \r\n");
            fw.append("  \r\n");

            // The message goes first, prefixed with ---, ahead of the timestamp and frames; a null
            // message leaves only a blank line.
            if (msg == null) {
                fw.append("  \r\n");
            } else {
                fw.append("---" + msg + "  \r\n");
            }
            fw.append(write);
            fw.append("  \r\n");
            fw.append("  \r\n");
            fw.append("  \r\n");
            fw.close();
        } catch (IOException e) {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Decodes the bytes as UTF-8, a charset every Java runtime must support, so the empty fallback
     * text only satisfies the checked exception.
     */
    private static void writeBytes(byte[] buffer) {
        String text = "";

        try {
            text = new String(buffer, "UTF8");
        } catch (UnsupportedEncodingException e) {
        }
        EmojiTextLoader.writeLog(text, false);
    }

    /**
     * Prints one frame as file, line, class and method on a single info line. frame indexes
     * getStackTrace(), where 0 is the top of the stack.
     */
    private static void logStackFrame(int frame) {
        Log.i("IMSDK", "File:" + Thread.currentThread().getStackTrace()[frame].getFileName()
                + " Line:" + Thread.currentThread().getStackTrace()[frame].getLineNumber()
                + " Class:" + Thread.currentThread().getStackTrace()[frame].getClassName()
                + " Method:" + Thread.currentThread().getStackTrace()[frame].getMethodName());
    }

    private static void logCaller() {
        EmojiTextLoader.logStackFrame(4);
    }
}
