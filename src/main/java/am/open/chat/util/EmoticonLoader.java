/*
 * Builds the emoticon tables from a face XML stream and keeps the emoticon GIF files on local
 * storage. parseFaceXml fills two static maps, one from a "{/fac:...}" token to its image file
 * name and one from grid slot to token, and adds a delete-button entry on each page;
 * isFaceDataReady stops a second parse. ensureGifsDownloaded checks a shared-preferences flag and
 * the GIF folder's entry count, and when either falls short it starts a ResourceTask.
 * writeGifFiles splits a downloaded bundle into separate files in that folder and sets the flag,
 * after which loadBitmap decodes one file by name.
 */
package am.open.chat.util;

import am.open.action.task.ResourceTask;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class EmoticonLoader
{
  /**
   * Maps each token such as "{/fac:smile.gif}" to "smile.gif", plus "[DEL]n" keys to the delete
   * image, in document order; it is null until parseFaceXml runs.
   */
  public static LinkedHashMap emoticonMap = null;
  /**
   * Maps a zero-based grid slot to the key shown there; slots and keys are added together with
   * emoticonMap entries.
   */
  private static LinkedHashMap faceIndexMap = null;
  /**
   * Used both as the preferences file name and as the boolean key inside that file.
   */
  private static String GIF_LOADED_KEY = "gifLoaded";
  public static ConcurrentHashMap bitmapCache = new ConcurrentHashMap();
  /**
   * Minimum entry count both maps need, delete entries included, before isFaceDataReady reports
   * true.
   */
  private static int FACE_COUNT = 63;

  private static int GIF_COUNT_THRESHOLD = 61;
  public static int faceHeight = 0;
  public static int faceWidth = 0;

  /**
   * Returns null when the file is absent; BitmapFactory also yields null for bytes it cannot
   * decode.
   */
  public static Bitmap loadBitmap(String name)
  {
    File file = new File(ImageStorage.getGifDir(), name);
    if (!file.exists())
      return null;
    return BitmapFactory.decodeFile(file.getAbsolutePath());
  }

  public static LinkedHashMap getEmoticonMap() {
    return emoticonMap;
  }

  // The data starts with a 1402-byte JSON index of file name -> length,
  // followed by the file contents in the same order.
  static void writeGifFiles(ResourceTask task, Context context) {
    byte[] data = task.data;
    // Example: an index [{"a.gif":100},{"b.gif":50}] writes a.gif from bytes 1402 to 1501 and
    // b.gif from 1502 to 1551.
    int offset = 1402;
    String index = null;
    LinkedHashMap sizes = null;
    try {
      index = new String(data, "UTF-8").substring(0, 1402);
      JSONArray jsonArray = new JSONArray(index);
      sizes = new LinkedHashMap();
      // Each array element is an object whose first key is a file name and whose value is its byte
      // length; LinkedHashMap keeps the order in which the bytes follow.
      for (int k = 0; k < jsonArray.length(); k++) {
        JSONObject jsonObject = jsonArray.getJSONObject(k);
        String name = (String)jsonObject.keys().next();
        int size = jsonObject.getInt(name);
        sizes.put(name, Integer.valueOf(size));
      }
    }
    catch (UnsupportedEncodingException encodingException)
    {
      encodingException.printStackTrace();
    } catch (JSONException jsonException) {
      jsonException.printStackTrace();
    }

    // After an encoding or JSON failure sizes is still null, so no file is written and the flag is
    // not set.
    if (sizes != null) {
      Iterator iterator = sizes.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry entry = (Map.Entry)iterator.next();
        String name = (String)entry.getKey();
        int size = ((Integer)entry.getValue()).intValue();
        File file = new File(ImageStorage.getGifDir(), name);
        // Entries that resolve outside the GIF folder are not written, but their bytes are still
        // skipped so later offsets stay aligned.
        if (!isInsideGifDir(file)) {
          offset += size;
          continue;
        }
        // Files that already exist are left as they are; only their bytes are skipped.
        if (!file.exists()) {
          file.getParentFile().mkdirs();
          FileOutputStream outputStream = null;
          try {
            outputStream = new FileOutputStream(file);
            outputStream.write(data, offset, size);
          }
          catch (FileNotFoundException notFoundException)
          {
            notFoundException.printStackTrace();
          }
          catch (IOException ioException) {
            ioException.printStackTrace();
            // A partly written file is removed, so ensureGifsDownloaded finds it missing.
            file.delete();
          }
          finally {
            // Advanced on a failure too, so the following files are cut from their own bytes.
            offset += size;
            if (outputStream != null)
              try {
                outputStream.close();
              }
              catch (IOException closeException) {
                closeException.printStackTrace();
              }
          }
        }
        else {
          offset += size;
        }
      }
      // Drops the task's reference to the bundle once it has been split.
      task.data = null;
      // The flag is set even if some writes failed; ensureGifsDownloaded re-checks the folder's
      // entry count before it trusts the flag.
      context.getSharedPreferences(GIF_LOADED_KEY, Context.MODE_PRIVATE).edit().putBoolean(GIF_LOADED_KEY, true).commit();
    }
  }

  private static boolean isInsideGifDir(File file) {
    try {
      // Resolving "gifDir/." gives the folder's own canonical path, and the added separator stops
      // a sibling such as ".../gif2" from matching ".../gif". Example: "../a.gif" resolves outside
      // the base and returns false.
      String base = new File(ImageStorage.getGifDir(), ".").getCanonicalPath();
      if (!base.endsWith(File.separator))
        base = base + File.separator;
      return file.getCanonicalPath().startsWith(base);
    }
    catch (IOException ioException) {
      ioException.printStackTrace();
      return false;
    }
  }

  /**
   * Returns early when the folder holds at least 62 entries (files and subfolders, as listFiles
   * counts them) and sets the flag to true; otherwise it clears a true flag and starts a download.
   */
  public static void ensureGifsDownloaded(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(GIF_LOADED_KEY, Context.MODE_PRIVATE);
    File gifDir = new File(ImageStorage.getGifDir());
    boolean loaded = preferences.getBoolean(GIF_LOADED_KEY, false);
    if (loaded) {
      if (gifDir.exists()) {
        if (gifDir.listFiles().length >= 62)
          return;
        preferences.edit().putBoolean(GIF_LOADED_KEY, false).commit();
      }
      else
        preferences.edit().putBoolean(GIF_LOADED_KEY, false).commit();
    }
    else if ((gifDir.exists()) && (gifDir.listFiles().length >= 62)) {
      preferences.edit().putBoolean(GIF_LOADED_KEY, true).commit();
      return;
    }
    // Completion goes to ResourceHelper with this task and context. The progress and failure
    // callbacks do nothing, so a failed download sets no flag here and a later call tries again.
    ResourceTask task = new ResourceTask();
    task.appId = 582045;
    task.timeoutSeconds = 30L;
    task.appKey = "YOUR_APP_KEY";
    task.partialListener = new NoOpProgressListener();
    task.doneEndListener = new ResourceHelper(task, context);
    task.failListener = new NoOpFailureListener();
    task.start();
  }

  /**
   * Returns true at once when both maps are already full. Otherwise it returns whether the whole
   * document was read without a parser or IO error.
   */
  public static boolean parseFaceXml(InputStream inputStream) {
    if (isFaceDataReady()) return true;
    boolean parsed = false;
    XmlPullParser parser = Xml.newPullParser();
    try {
      parser.setInput(inputStream, "UTF-8");
      int eventType = parser.getEventType();
      int faceIndex = 0;
      int closedFaces = 0;
      int deleteIndex = 0;
      while (eventType != XmlPullParser.END_DOCUMENT) {
        switch (eventType)
        {
        case XmlPullParser.START_DOCUMENT:
          // Both maps are recreated at document start, so a re-parse replaces earlier entries
          // instead of adding to them.
          emoticonMap = new LinkedHashMap();
          faceIndexMap = new LinkedHashMap();
          break;
        case XmlPullParser.START_TAG:
          if (parser.getName().equals("Face"))
          {
            // The third and fourth attributes are read by position, so attribute order in the XML
            // matters. Prefix "smile" and suffix "gif" give the key "{/fac:smile.gif}".
            String prefix = parser.getAttributeValue(2);
            String suffix = parser.getAttributeValue(3);
            String key = "{/fac:" + prefix + "." + suffix + "}";
            emoticonMap.put(key, prefix + "." + suffix);
            faceIndexMap.put(Integer.valueOf(faceIndex), key);
            faceIndex++;
          }
          break;
        case XmlPullParser.END_TAG:
          if (parser.getName().equals("Face"))
          {
            closedFaces++;
            // every page of 21 slots ends with a delete button
            if (closedFaces % 21 == 20)
            {
              // The extra increment keeps closedFaces equal to faceIndex. Trace: after 20 faces
              // the count is 20, so slot 20 becomes [DEL]0 and the count moves to 21; the next 20
              // faces bring it to 41, which puts [DEL]1 at slot 41.
              emoticonMap.put("[DEL]" + deleteIndex, "emoticon_delete_button@2x.png");
              faceIndexMap.put(Integer.valueOf(faceIndex), "[DEL]" + deleteIndex);
              faceIndex++;
              closedFaces++;
              deleteIndex++;
            }
          }
          break;
        default:
          break;
        }
        eventType = parser.next();
      }

      parsed = true;
    }
    catch (XmlPullParserException parserException) {
      parserException.printStackTrace();
    } catch (IOException ioException) {
      ioException.printStackTrace();
    }
    return parsed;
  }

  public static LinkedHashMap getFaceIndexMap() {
    return faceIndexMap;
  }

  public static boolean isFaceDataReady()
  {
    // Both maps must exist and reach FACE_COUNT, so a document that yields fewer slots reports
    // false.
    return (emoticonMap != null) && (emoticonMap.size() >= FACE_COUNT) && (faceIndexMap != null) && (faceIndexMap.size() >= FACE_COUNT);
  }
}
