/*
 * Resolves the app's storage root once, on external storage when mounted and in the app's files
 * directory otherwise, and builds the im, dcim, audio and gif paths beneath it. Static helpers
 * launch picker, crop and camera activities through startActivityForResult, and resolveFilePath
 * turns a returned Uri into a filesystem path. If external storage is not mounted, setContext must
 * run before the first getRootDir call, because that fallback reads the stored context;
 * clearContext drops it again. The single instance fixes imDir from the root when it is first
 * built.
 */
package am.open.chat.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class ImageStorage {
    private ImageStorage() {
        this.imDir = getRootDir() + "im/";
    }

    /**
     * Cached by the first getRootDir call and never reset, so a later change in mount state does
     * not move the root.
     */
    private static String rootDir = null;
    private static String gifDir = null;
    private static String fileSuffix = ".ik";
    private static ImageStorage instance = null;
    private static Context appContext = null;
    private String imDir = null;

    private static ImageStorage getInstance() {
        if (instance == null) {
            instance = new ImageStorage();
        }
        return instance;
    }

    private String getImDir() {
        return imDir;
    }

    /**
     * Creates root/im/dcim if needed and returns a file Uri named by the current time to the
     * millisecond plus .jpg, so two calls in the same millisecond get the same name. No file is
     * created here; captureImage can pass this Uri as EXTRA_OUTPUT.
     */
    private static Uri newDcimUri() {
        File destDir = new File(getRootDir() + "im/dcim");
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        SimpleDateFormat timeStampFmt = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
        String imageFileName = timeStampFmt.format(Calendar.getInstance().getTime()) + ".jpg";
        return Uri.fromFile(new File(destDir.getAbsolutePath() + "/" + imageFileName));
    }

    public static void clearContext() {
        appContext = null;
    }

    public static void setContext(Context context) {
        appContext = context;
    }

    /**
     * Falls back to the internal files directory when the external path is null or the state is
     * anything but MEDIA_MOUNTED, read-only included. A trailing separator is added so callers can
     * append names directly, e.g. /storage/emulated/0 becomes /storage/emulated/0/ and the im
     * directory /storage/emulated/0/im/.
     */
    public static String getRootDir() {
        if (rootDir == null) {
            String workingDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            // 获取sd目录失败, 转为使用手机内部目录
            if (workingDir == null || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                workingDir = appContext.getFilesDir().getPath();
            }
            if (!workingDir.endsWith(File.separator)) {
                workingDir += File.separator;
            }
            rootDir = workingDir;
        }
        return rootDir;
    }

    /**
     * Stores the text's ASCII bytes as they are, without decoding, in imDir/<myUserId>/audio/
     * under a millisecond time-stamp name ending in .ik, and returns that path. Two calls in one
     * millisecond share a name, and the second truncates and overwrites the first.
     */
    private synchronized String writeAudioFile(final String myUserId, String audioBase64Data) throws IOException {
        BufferedOutputStream audioFileOutputStream = null;
        SimpleDateFormat timeStampFmt = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");
        String destDirPath = getImDir() + myUserId + File.separatorChar + "audio/";
        File destDir = new File(destDirPath);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        String audioFilePath = destDirPath + timeStampFmt.format(Calendar.getInstance().getTime());
        audioFilePath += ".ik";

        byte buff[] = null;
        try {
            buff = audioBase64Data.getBytes("ASCII");
            File audioFile = new File(audioFilePath);
            if (!audioFile.exists()) {
                audioFile.createNewFile();
            }
            audioFileOutputStream = new BufferedOutputStream(new FileOutputStream(audioFilePath));
            audioFileOutputStream.write(buff);
            audioFileOutputStream.flush();
        }
        catch (Exception e) {
            // Rethrows so the caller sees the failure, a failed flush included; the finally block
            // still closes the stream.
            throw e;
        }
        finally {
            // Close errors are swallowed so they cannot replace an exception already in flight or
            // the returned path.
            if (audioFileOutputStream != null) {
                try {
                    audioFileOutputStream.close();
                }
                catch (Exception ex) {}
            }
        }
        return audioFilePath;
    }

    /**
     * Calls getRootDir only to fill rootDir, then caches root + imGif + separator, fixed after the
     * first call like the root.
     */
    public static String getGifDir() {
        if (gifDir == null) {
            if (rootDir == null) {
                getRootDir();
            }
            gifDir = rootDir + "imGif" + File.separator;
        }
        return gifDir;
    }

    /**
     * Non-content Uris are taken from their string form, and content Uris from the DATA column of
     * the first query row. A leading file: is stripped once, e.g. file:/sdcard/a.jpg becomes
     * /sdcard/a.jpg. The result stays empty for a null cursor, no rows or a null column.
     */
    public static String resolveFilePath(Context context, Uri uri) {
        String filePath = "";
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        Cursor cursor = null;
        ContentResolver contentResolver = context.getContentResolver();
        try {
            if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
                filePath = uri.toString();
            }
            else {
                cursor = contentResolver.query(uri, filePathColumn, null, null, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        filePath = cursor.isNull(columnIndex) ? "" : cursor.getString(columnIndex);
                    }
                }
            }
            if (filePath.length() != 0 && filePath.startsWith("file:")) {
                filePath = filePath.replaceFirst("file:", "");
            }
        }
        catch (Exception e) {
            // unresolvable uri: return the path resolved so far
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return filePath;
    }

    /**
     * Schedules a file or a whole directory tree for deletion on exit.
     *
     * @param file the file or directory to delete
     */
    private static void deleteRecursively(File file) {
        if (!file.exists()) {
            return;
        }
        // Marking the directory before its children matters, because deleteOnExit runs in reverse
        // registration order, so the children go before their parent.
        file.deleteOnExit();
        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                if (f.isDirectory()) {
                    deleteRecursively(f);
                }
                else {
                    f.deleteOnExit();
                }
            }
        }
    }

    private static void pickImage(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra("return-data", true);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Asks the picker for a square crop, outWidth by outWidth at 1:1, scaled and returned as JPEG
     * with face detection off; only a picker that reads these extras applies them.
     */
    private static void pickAndCropImage(Activity activity, int outWidth, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra("return-data", true);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outWidth);
        intent.putExtra("outputY", outWidth);
        intent.putExtra("scale", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        activity.startActivityForResult(intent, requestCode);
    }

    private static void pickVideo(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/*");
        intent.putExtra("return-data", true);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Names no output Uri, unlike captureImage. Launch failures, such as no activity handling the
     * intent, are only printed; without mounted external storage, a short toast asks for an SD
     * card instead.
     */
    private static void startCamera(Activity activity, int requestCode) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                activity.startActivityForResult(intent, requestCode);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Toast.makeText(activity, "请确认已经插入SD卡", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same checks as startCamera, but passes fileUri as EXTRA_OUTPUT so the capture is written
     * there.
     */
    private static void captureImage(Activity activity, Uri fileUri, int requestCode) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                activity.startActivityForResult(intent, requestCode);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Toast.makeText(activity, "请确认已经插入SD卡", Toast.LENGTH_SHORT).show();
        }
    }
}
