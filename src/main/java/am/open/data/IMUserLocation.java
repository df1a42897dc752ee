package am.open.data;

import app.user.UserInfo;
import app.user.UserRegistry;
import am.im.tools.util.AppTools;

public final class IMUserLocation
{
    private long mUID;

    /**
     * Captures UserInfo.pendingUserId when constructed. If that is 0 it logs an error and mUID
     * stays 0.
     */
    public IMUserLocation()
    {
        if (UserInfo.pendingUserId == 0)
        {
            AppTools.logError();
            return;
        }
        mUID = UserInfo.pendingUserId;
    }

    /**
     * Each getter looks up the user on every call; an unknown user logs an error and returns "" or
     * 0.0.
     */
    public final String getCustomUserID()
    {
        UserInfo user = UserRegistry.getInstance().getUser(mUID);
        if (user == null)
        {
            AppTools.logError();
            return "";
        }
        // The custom user id is the registry nickname.
        return user.getNickname();
    }

    public final double getLatitude()
    {
        UserInfo user = UserRegistry.getInstance().getUser(mUID);
        if (user == null)
        {
            AppTools.logError();
            return 0.0;
        }
        return user.latitude;
    }

    public final double getLongitude()
    {
        UserInfo user = UserRegistry.getInstance().getUser(mUID);
        if (user == null)
        {
            AppTools.logError();
            return 0.0;
        }
        return user.longitude;
    }
}
