package am.open.data.group;

import app.team.TeamRegistry;
import app.util.Codec;
import im.user.InputValidator;

/**
 * Static look-up of any group's info by its hex group id.
 */
public final class IMSDKGroup
{
    /**
     * Returns null, with IMSDK.getLastError() set, when the id is not a valid group id.
     */
    public static IMGroupInfo getGroupInfo(String groupID)
    {
        if (!InputValidator.isValidGroupId(groupID))
            return null;
        // The hex string maps back to the team id, e.g. "ff" gives 255. This is the inverse of
        // getGroupID.
        return TeamRegistry.getInstance().getGroupInfo(Codec.parseHexLong(groupID));
    }
}
