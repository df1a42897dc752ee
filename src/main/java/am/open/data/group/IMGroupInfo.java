package am.open.data.group;

import am.open.chat.emotion.EmojiTextLoader;
import app.team.TeamInfo;
import app.team.TeamRegistry;
import app.user.UserRegistry;

import java.util.ArrayList;

/**
 * One group as the public API shows it. It keeps only the team id that TeamRegistry holds as
 * pending while it is built; every getter reads the team record again, so a cached instance
 * always shows the current state.
 */
public final class IMGroupInfo
{
    private long teamId;

    public IMGroupInfo()
    {
        // The id is read only once, here. TeamRegistry must set the pending id before the
        // constructor runs, or the instance keeps 0 and logs an error.
        teamId = TeamRegistry.getInstance().getPendingTeamId();
        if (teamId == 0)
            EmojiTextLoader.logError();
    }

    private TeamInfo getTeam()
    {
        return TeamRegistry.getInstance().getTeam(teamId);
    }

    /**
     * The group id is the team id in lowercase hex, e.g. "ff" for 255.
     */
    public String getGroupID()
    {
        return Long.toHexString(teamId);
    }

    public String getGroupName()
    {
        return getTeam().teamName;
    }

    public String getCustomGroupInfo()
    {
        return getTeam().exInfo;
    }

    public String getOwnerCustomUserID()
    {
        return UserRegistry.getInstance().getNameById(getTeam().leaderId);
    }

    /**
     * The custom user ids of the members whose names are known, in member order.
     */
    public ArrayList<String> getMemberList()
    {
        ArrayList<String> members = new ArrayList<String>();
        for (long uid : getTeam().getMemberIds())
        {
            String name = UserRegistry.getInstance().getNameById(uid);
            // Members whose uid has no known name yet are logged and left out, so the list can be
            // shorter than the team's member count.
            if (name.length() == 0)
                EmojiTextLoader.logError();
            else
                members.add(name);
        }
        return members;
    }
}
