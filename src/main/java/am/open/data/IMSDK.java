/*
 * Exposes the app key and the last validation error through IMMyself and InputValidator, returns
 * fixed version values, and declares callback interfaces for progress and data changes.
 */
package am.open.data;

import im.user.InputValidator;

public final class IMSDK
{
    public static String getAppKey()
    {
        return IMMyself.getAppKey();
    }

    /**
     * The message set by the most recent failed validation.
     */
    public static String getLastError()
    {
        return InputValidator.getLastError();
    }

    public static int getVersionID()
    {
        return 1;
    }

    public static String getVersionName()
    {
        return "";
    }

    public static String getVersionNumber()
    {
        return "0.4.0";
    }

    public static interface OnActionProgressListener
    {
        void onSuccess();

        void onFailure(String errorMessage);

        void onProgress(double progress);
    }

    public static interface OnDataChangedListener
    {
        void onDataChanged();
    }
}
