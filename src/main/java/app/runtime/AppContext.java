/*
 * Holds the application Context and a main-thread Handler set by init, and derives app-wide facts
 * from them: the debuggable flag, the main-thread check, network availability and the storage
 * directory. Methods that read the stored Context or Handler give useful results only after init.
 * Storage paths are resolved once and cached in static fields, so a later setSubDir or a mount
 * change does not alter a path already computed.
 */
package app.runtime;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

public final class AppContext
{
    private static Context appContext = null;

    private static String storageDir = null;
    private static String baseDir = null;
    private static String subDir = "";

    private static Handler mainHandler = null;

    /**
     * A null context is ignored and earlier values stay; a second init replaces both the Context
     * and the Handler.
     */
    public static void init(Context context)
    {
        if (context != null)
        {
            appContext = context;
            mainHandler = new Handler(context.getMainLooper());
        }
    }

    private static void releaseHandler()
    {
        mainHandler.removeCallbacksAndMessages(null);
    }

    public static Context getContext()
    {
        return appContext;
    }

    public static Handler getHandler()
    {
        return mainHandler;
    }

    public static void setSubDir(String dir)
    {
        subDir = dir;
    }

    private static String getSubDir()
    {
        return subDir;
    }

    /**
     * Reads FLAG_DEBUGGABLE from the application info; returns false before init or if the read
     * throws.
     */
    public static boolean isDebuggable()
    {
        boolean dbg = false;

        if (appContext != null)
        {
            try
            {
                ApplicationInfo info = appContext.getApplicationInfo();

                dbg = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            }
            catch (Exception e) { }
        }
        return dbg;
    }

    public static boolean isMainThread()
    {
        Looper looper = Looper.myLooper();

        // Compares the calling thread's Looper with the main Looper; a thread without a Looper
        // gets null and so compares false.
        return looper == getContext().getMainLooper();
    }

    public static boolean isNetworkAvailable()
    {
        if (appContext == null) return false;

        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) return false;

        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        if (activeNetInfo == null) return false;

        return activeNetInfo.isAvailable();
    }

    /**
     * The delay is in seconds and is converted to milliseconds, so 3 becomes 3000; before init the
     * task is silently dropped.
     */
    public static void runDelayed(long delaySec, Runnable task)
    {
        if (mainHandler != null)
        {
            mainHandler.postDelayed(task, delaySec * 1000L);
        }
    }

    public static void cancelTask(Runnable task)
    {
        if (task != null)
        {
            mainHandler.removeCallbacks(task);
        }
    }

    /**
     * The first call picks a path and caches it. With external storage mounted, it is external
     * root/subDir/package, or external root/package when subDir is empty; otherwise it is
     * baseDir/subDir, or baseDir alone.
     */
    public static String getStorageDir()
    {
        if (storageDir != null)
        {
            return storageDir;
        }

        boolean mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if (getSubDir().length() > 0)
        {
            if (mounted)
            {
                storageDir = new File(new File(Environment.getExternalStorageDirectory().toString(), getSubDir()).toString(), getContext().getPackageName()).toString();
            }
            else
            {
                storageDir = new File(getBaseDir(), getSubDir()).toString();
            }
        }
        else
        {
            if (mounted)
            {
                storageDir = new File(Environment.getExternalStorageDirectory().toString(), getContext().getPackageName()).toString();
            }
            else
            {
                storageDir = getBaseDir();
            }
        }
        return storageDir;
    }

    /**
     * Cached like storageDir: the package folder on mounted external storage, otherwise the app's
     * internal files directory.
     */
    private static String getBaseDir()
    {
        if (baseDir != null)
        {
            return baseDir;
        }

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            baseDir = Environment.getExternalStorageDirectory().toString();

            baseDir = new File(baseDir, getContext().getPackageName()).toString();
        }
        else
        {
            baseDir = getContext().getFilesDir().toString();
        }
        return baseDir;
    }
}
