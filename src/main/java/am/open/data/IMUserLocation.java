/*
 * Reads a user's nickname and coordinates from UserRegistry using a user id fixed at construction
 * from UserInfo.pendingUserId. Each getter looks the user up again and, when none is found, logs
 * an error and returns an empty string or 0.0.
 */
package am.open.data;

import app.user.UserInfo;
import app.user.UserRegistry;
import am.open.chat.emotion.EmojiTextLoader;

public final class IMUserLocation
{
    private long mUID;

    /**
     * A zero pending id is logged and leaves mUID at 0.
     */
    public IMUserLocation()
    {
        if (UserInfo.pendingUserId == 0)
        {
            EmojiTextLoader.logError();
            return;
        }
        mUID = UserInfo.pendingUserId;
    }

    public final String getCustomUserID()
    {
        UserInfo user = UserRegistry.getInstance().getUser(mUID);
        if (user == null)
        {
            EmojiTextLoader.logError();
            return "";
        }
        return user.getNickname();
    }

    public final double getLatitude()
    {
        UserInfo user = UserRegistry.getInstance().getUser(mUID);
        if (user == null)
        {
            EmojiTextLoader.logError();
            return 0.0;
        }
        return user.latitude;
    }

    public final double getLongitude()
    {
        UserInfo user = UserRegistry.getInstance().getUser(mUID);
        if (user == null)
        {
            EmojiTextLoader.logError();
            return 0.0;
        }
        return user.longitude;
    }
}
