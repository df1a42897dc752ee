/*
 * Replaces emoticon codes written in braces in a TextView's text with image spans. setAnimatedText
 * finds the {…} codes present in the emoticon map and shows still bitmaps for them at once. When
 * the number of matches is within threshold and loadMode is neither 1 nor 2, it starts a worker
 * thread running LoadSpansRunnable, whose animated drawables come back through the given Handler.
 * spansByView ties each view to its running drawables and is locked on itself, so a view's old
 * animations are stopped before it is refilled. Static helpers write stack-tagged entries to the
 * system log and append them to log files in the storage directory.
 */
package am.open.chat.emotion;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import app.net.Packet;
import app.runtime.AppContext;
import am.open.chat.util.EmoticonLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EmojiTextLoader {
    /**
     * One matched code: start is the index of '{', end the index of '}' (inclusive), and key is
     * the emoticon map's value, used for the bitmap cache and the GIF file name.
     */
    final class ImageTag {
        String key;
        int start;
        int end;

        public ImageTag(int s, int e, String k) {
            this.start = s;
            this.end = e;
            this.key = k;
        }
    }

    /**
     * Keyed by the full code from '{' to '}' inclusive, as cut out in setAnimatedText.
     */
    private HashMap emojiMap; //表情
    private Packet.StateListener listener;
    /**
     * Starts at 0, so animations load until setLoadMode sets 1 or 2.
     */
    private int loadMode; //消息展现的方式，为1或2时不加载动画表情。
    /**
     * Largest number of matched codes for which the animated pass runs; above it, only still
     * images are shown.
     */
    private int threshold;
    /**
     * View to the list of drawables animating in it; insertion-ordered, filled by
     * LoadSpansRunnable, and every access synchronizes on this map.
     */
    Map spansByView;

    /**
     * Leaves emojiMap and spansByView null, so setAnimatedText and the stop methods need the other
     * constructor.
     */
    public EmojiTextLoader() {
    }
    /**
     * threshold briefly holds 9 but ends as threshold_num; the emoticon map is fetched once, here.
     */
    public EmojiTextLoader(int threshold_num) {
        threshold=9;
        emojiMap = EmoticonLoader.getEmoticonMap();
        listener=null;
        spansByView = new LinkedHashMap();
        threshold=threshold_num;
    }

    /**
     * Logs the caller position held at stack frame 4, then the value; logByte, logLong, logInt,
     * logBoolean and logString follow the same pattern.
     */
    private static void logFloat(float f) {
        logStackFrame(4);
        Log.i("IMSDK", String.valueOf(f)); //$NON-NLS-1$
    }

    private static void logByte(byte b) {
        logStackFrame(4);
        Log.i("IMSDK", String.valueOf(b)); //$NON-NLS-1$
    }

    /**
     * Logs frames 4 through 3 + start, one line each; a start of 0 or less logs nothing.
     */
    private static void logStackDepth(int start) {
        for (int i = 0; i < start; i++) {
            logStackFrame(4 + i);
        }
    }

    private static void logLong(long l) {
        logStackFrame(4);
        Log.i("IMSDK", String.valueOf(l)); //$NON-NLS-1$
    }

    private static void logInt(int i) {
        logStackFrame(4);
        Log.i("IMSDK", String.valueOf(i)); //$NON-NLS-1$
    }

    private static void logBoolean(boolean b) {
        logStackFrame(4);
        Log.i("IMSDK", String.valueOf(b)); //$NON-NLS-1$
    }

    private static void logString(String s) {
        logStackFrame(4);
        if (s == null) {
            // A null string is logged as the literal text null rather than passed to Log.i.
            Log.i("IMSDK", "null"); //$NON-NLS-1$
        } else {
            Log.i("IMSDK", s); //$NON-NLS-1$
        }
    }

    /**
     * True only when the path exists and is a directory; a plain file gives false.
     */
    private static boolean isDirectory(String path) {
        File PathFile = new File(path);
        if (PathFile.exists() && PathFile.isDirectory()) {
            return true;
        }
        return false;
    }

    /**
     * Creates the path and any missing parents when it is absent or not a directory; if mkdirs
     * returns false (as it does when a plain file holds the path), the failure is logged, not
     * thrown.
     */
    public static void ensureDirectory(String path) {
        File PathFile = new File(path);
        if (!PathFile.exists() || !PathFile.isDirectory()) {
            if (!PathFile.mkdirs()) {
                logError();
            }
        }
    }

    /**
     * Writes the same marker to the error file and the general file, then to the system log at
     * error level.
     */
    public static void logError() {
        writeLog("Error Occured!", true); //$NON-NLS-1$
        writeLog("Error Occured!", false); //$NON-NLS-1$

        Log.e("IMSDK", "Error Occured!"); //$NON-NLS-1$
    }

    public static void logToFile(String info) {
        writeLog(info, false);
    }

    /**
     * Indexes the stack trace directly, so a frame past its end throws
     * ArrayIndexOutOfBoundsException; the trace is fetched again for each of the four fields.
     */
    public static void logStackFrame(int frame) {
        Log.i("IMSDK", "File:" + Thread.currentThread().getStackTrace()[frame].getFileName() + " Line:" + Thread.currentThread().getStackTrace()[frame].getLineNumber() + " Class:" + Thread.currentThread().getStackTrace()[frame].getClassName() + " Method:" + Thread.currentThread().getStackTrace()[frame].getMethodName()); //$NON-NLS-1$
    }

    public static void writeLog(String info, boolean isError) {
        // "HH" is the 24-hour clock, so 01:00 and 13:00 print apart.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()); //$NON-NLS-1$
        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
        String str = formatter.format(curDate);

        // sourceinfo holds the timestamp, then frame 4 and, when the stack is deep enough, frames
        // 5 and 6, each written as File, Line, Class and Method lines ending in CRLF.
        String sourceinfo = ""; //$NON-NLS-1$

        sourceinfo += str + "  \r\n"; //$NON-NLS-1$
        sourceinfo += "  \r\n"; //$NON-NLS-1$
        sourceinfo += "File:" + Thread.currentThread().getStackTrace()[4].getFileName() + "  \r\n"; //$NON-NLS-1$
        sourceinfo += "-" + "--" + "Line:" + Thread.currentThread().getStackTrace()[4].getLineNumber() + "  \r\n"; //$NON-NLS-1$
        sourceinfo += "-" + "--" + "Class:" + Thread.currentThread().getStackTrace()[4].getClassName() + "  \r\n"; //$NON-NLS-1$
        sourceinfo += "-" + "--" + "Method:" + Thread.currentThread().getStackTrace()[4].getMethodName() + "  \r\n"; //$NON-NLS-1$
        sourceinfo += "  \r\n"; //$NON-NLS-1$

        // Frame 5 is added only when the trace has more than 5 entries, and frame 6 only when it
        // has more than 6.
        if (Thread.currentThread().getStackTrace().length > 5) {
            sourceinfo += "File:" + Thread.currentThread().getStackTrace()[5].getFileName() + "  \r\n"; //$NON-NLS-1$
            sourceinfo += "-" + "--" + "Line:" + Thread.currentThread().getStackTrace()[5].getLineNumber() + "  \r\n"; //$NON-NLS-1$
            sourceinfo += "-" + "--" + "Class:" + Thread.currentThread().getStackTrace()[5].getClassName() + "  \r\n"; //$NON-NLS-1$
            sourceinfo += "-" + "--" + "Method:" + Thread.currentThread().getStackTrace()[5].getMethodName() + "  \r\n"; //$NON-NLS-1$
            sourceinfo += "  \r\n"; //$NON-NLS-1$
        }

        if (Thread.currentThread().getStackTrace().length > 6) {
            sourceinfo += "File:" + Thread.currentThread().getStackTrace()[6].getFileName() + "  \r\n"; //$NON-NLS-1$
            sourceinfo += "-" + "--" + "Line:" + Thread.currentThread().getStackTrace()[6].getLineNumber() + "  \r\n"; //$NON-NLS-1$
            sourceinfo += "-" + "--" + "Class:" + Thread.currentThread().getStackTrace()[6].getClassName() + "  \r\n"; //$NON-NLS-1$
            sourceinfo += "-" + "--" + "Method:" + Thread.currentThread().getStackTrace()[6].getMethodName() + "  \r\n"; //$NON-NLS-1$
            sourceinfo += "  \r\n"; //$NON-NLS-1$
        }
        // Appends to the file; an IOException is printed, and the writer is closed either way.
        FileWriter fw = null;
        try {
            // isError picks the error file over the general one; the append flag true keeps
            // earlier entries.
            if (isError) {
                fw = new FileWriter(getErrorLogPath(), true);
            } else {
                fw = new FileWriter(getLogPath(), true);
            }
            // An entry is three blank lines, the message prefixed with ---, the stack frames, then
            // three blank lines.
            fw.append("  \r\n"); //$NON-NLS-1$
            fw.append("  \r\n"); //$NON-NLS-1$
            fw.append("  \r\n"); //$NON-NLS-1$
            // A null info leaves a blank line where the message would go, which is what
            // logEmptyEntry writes.
            if (info == null) {
                fw.append("  \r\n"); //$NON-NLS-1$
			}else {
                fw.append("---" + info + "  \r\n"); //$NON-NLS-1$
			}
            fw.append(sourceinfo);
            fw.append("  \r\n"); //$NON-NLS-1$
            fw.append("  \r\n"); //$NON-NLS-1$
            fw.append("  \r\n"); //$NON-NLS-1$
            fw.close();

        } catch (IOException e) {
            e.printStackTrace();
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException closeException) {
                }
            }
        }
    }

    /**
     * Reads the whole error file, ending each line with CRLF; a missing or unreadable file is
     * logged and yields an empty string.
     */
    private static String readLog() {
        String info = ""; //$NON-NLS-1$
        try {
            FileReader fr = new FileReader(getErrorLogPath());
            BufferedReader br = new BufferedReader(fr, 500);
            String buf = null;

            while ((buf = br.readLine()) != null) {
                info += buf;
                info += "\r\n"; //$NON-NLS-1$
            }
            br.close();
            fr.close();
        } catch (FileNotFoundException e) {

            logError();

            writeLog(e.toString(), false);
            info = ""; //$NON-NLS-1$
        } catch (IOException e) {

            logError();

            writeLog(e.toString(), false);
            info = ""; //$NON-NLS-1$
        }
        return info;
    }

    public static String getLogPath() {
        String fileName;
        // Debuggable builds get readable file names, other builds short ones; both go in the
        // directory from AppContext.getStorageDir.
        if (AppContext.isDebuggable()) {
            fileName = "DTLog.txt"; //$NON-NLS-1$
        } else {
            fileName = "DL"; //$NON-NLS-1$
        }
        File logFile = new File(AppContext.getStorageDir(), fileName);
        return logFile.toString();
    }

    public static String getErrorLogPath() {
        String fileName;
        if (AppContext.isDebuggable()) {
            fileName = "DTErrorLog.txt"; //$NON-NLS-1$
        } else {
            fileName = "DEL"; //$NON-NLS-1$
        }
        File errLogFile = new File(AppContext.getStorageDir(), fileName);
        return errLogFile.toString();
    }

    /**
     * A failed delete, including of a file that is not there, goes to logError, which appends to
     * both files and so can create them again.
     */
    private static void clearLogs() {
        if (!new File(getErrorLogPath()).delete()) {
            logError();
        }
        if (!new File(getLogPath()).delete()) {
            logError();
        }
    }

    /**
     * Decodes arr as UTF-8 and writes it to the general file; if decoding throws, the entry has an
     * empty message.
     */
    private static void writeLogBytes(byte[] arr) {
        String str = ""; //$NON-NLS-1$
        try {
            str = new String(arr, "UTF8"); //$NON-NLS-1$

        } catch (UnsupportedEncodingException e) {
        }
        writeLog(str, false);
    }

    private static void logCaller() {
        logStackFrame(4);
    }

    /**
     * Writes an entry with no message, only the timestamp and stack frames.
     */
    private static void logEmptyEntry() {
        writeLog(null, false);
    }

    /**
     * Shows still images synchronously; the caret position p, read by the caller before it
     * cleared the view, is restored after the last setText, since setText moves it.
     */
    private static void applySpans(TextView view, String s, List spans, int p) {
        SpannableString span = new SpannableString(s);

        // For each tag, the shared bitmap cache is tried first and EmoticonLoader decodes only on
        // a miss; bitmaps loaded here are not put back into the cache.
        int l = spans.size();
        view.setText(span);

        for (int i = 0; i < l; i++) {
            String key = ((ImageTag) spans.get(i)).key;
            Bitmap b = (Bitmap) EmoticonLoader.bitmapCache.get(key);
            if (b == null) {
                b = EmoticonLoader.loadBitmap(key);
            }

            BitmapDrawable d = new BitmapDrawable(b);
            // The bounds are faceWidth by faceHeight, as in the animated pass.
            d.setBounds(0, 0, EmoticonLoader.faceWidth, EmoticonLoader.faceHeight);
            // end is the index of '}' and setSpan's end is exclusive, hence end + 1: for "{a}"
            // starting at index 3 the span is 3 to 6, covering the whole code.
            span.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), ((ImageTag) spans.get(i)).start, ((ImageTag) spans.get(i)).end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(span);
        if (view instanceof EditText) {
            ((EditText) view).setSelection(p);
        }
    }

    private void setListener(Packet.StateListener listener) {
        this.listener = listener;
    }

    /**
     * Stops every drawable of every view and empties the map, but keeps the bitmap cache; an empty
     * map is left untouched.
     */
    public final void stopAnimationsIfAny() {
        synchronized (spansByView) {
            if (spansByView.size() > 0) {
                Iterator iterator = spansByView.keySet().iterator();
                while (iterator.hasNext()) {
                    TextView key = (TextView) iterator.next();
                    List drawables = (List) spansByView.get(key);
                    if (drawables != null) {
                        Iterator iterator2 = drawables.iterator();
                        while (iterator2.hasNext()) {
                            ((AnimatedBitmapDrawable) iterator2.next()).stop();
                        }
                    }
                }
                spansByView.clear();
            }
        }
    }

    /**
     * Does the same stop-and-clear as stopAnimationsIfAny and also clears EmoticonLoader's bitmap
     * cache under the same lock, so later loads decode their bitmaps again.
     */
    public final void stopAllAnimations() {
        synchronized (spansByView) {
            Iterator iterator = spansByView.keySet().iterator();
            while (iterator.hasNext()) {
                TextView key = (TextView) iterator.next();
                List drawables = (List) spansByView.get(key);
                if (drawables != null) {
                    Iterator iterator2 = drawables.iterator();
                    while (iterator2.hasNext()) {
                        ((AnimatedBitmapDrawable) iterator2.next()).stop();
                    }
                }
            }
            spansByView.clear();
            EmoticonLoader.bitmapCache.clear();
        }
    }

    /**
     * handler should run on the view's thread, since the ApplySpansRunnable it receives calls
     * setText and starts the drawables.
     */
    public final void setAnimatedText(TextView view, String text, Handler handler) {

        // Drawables left from this view's previous text are stopped and dropped before the new
        // text is applied.
        synchronized (spansByView) {
            List drawables = (List) spansByView.get(view);
            if (drawables != null) {
                Iterator iterator = drawables.iterator();
                while (iterator.hasNext()) {
                    ((AnimatedBitmapDrawable) iterator.next()).stop();
                }
                spansByView.remove(view);
            }
        }

        // The caret is read before setText("") clears the view; p is restored later by the span
        // and post paths.
        int p = view.getSelectionStart();
        view.setText("");

        // 取出gif和emoticon
        int leftIndex = text.indexOf('{');
        int rightIndex = text.indexOf('}');
        // If no '{' or no '}' appears anywhere, the text is set at once and p is not restored.
        if (leftIndex < 0 || rightIndex < 0) {
            view.setText(text);
            return;
        }
        List tags = new ArrayList();
        // On a miss i falls back to leftIndex, so the next search starts one past that '{': for
        // "{a{smile}", "{a{smile}" is rejected, then "{smile}" from index 2 matches.
        for (int i = 0; i < (text.length()); i++) {
            leftIndex = text.indexOf('{', i);
            if (leftIndex == -1)
                break;
            rightIndex = text.indexOf('}', leftIndex + 1);
            if (rightIndex == -1)
                break;
            i = rightIndex;
            String key = text.substring(leftIndex, rightIndex + 1);
            if (emojiMap.containsKey(key)) {
                tags.add(new ImageTag(leftIndex, rightIndex, (String) emojiMap.get(key)));
            } else {
                i = leftIndex;
            }
        }
        // With no matched code, the plain text is set later through view.post on the view's
        // thread, where p is restored.
        if (tags.size() == 0) {
            view.post(new SetTextRunnable(this, view, text, p));
            return;
        }
        /** tags marks the emoticon codes in text **/
        int l = tags.size();
        // Still images appear now; if the animated pass runs, its result replaces them when the
        // handler delivers it.
        applySpans(view, text, tags, p);
        // With threshold 9, ten matched codes keep only the still images; a loadMode of 1 or 2
        // also skips the worker thread.
        if (l <= threshold&&loadMode!=1&&loadMode!=2) {
            (new Thread(new LoadSpansRunnable(this, text, tags, view, handler,
                    p))).start();
        }
    }
    /**
     * threshold and loadMode are read only in setAnimatedText, so changes take effect on the next
     * call.
     */
    public final void setThreshold(int threshold){
        this.threshold=threshold;
    }

    public final void setLoadMode(int loadMode){
        this.loadMode=loadMode;
    }

}
