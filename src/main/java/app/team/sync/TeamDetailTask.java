/*
 * Two-step action that loads one team's info and member list and writes them into the team
 * registry. Step 1 sends the info and members commands; the members reply fills memberIds and
 * calls nextStep, and step 2 requests user info only for members whose name is not known locally.
 * The task finishes once both teamInfoLoaded and membersLoaded are true, and whichever side
 * completes last calls finish(). onFinish copies the checked JSON fields into the registry's
 * TeamInfo, stores the member ids, saves the team and posts a TeamUpdated notification. teamId
 * must be set before the task starts.
 */
package app.team.sync;

import am.open.command.team.TeamInfoCommand;
import am.open.command.team.TeamMembersCommand;
import app.team.TeamInfo;
import app.team.TeamRegistry;
import app.user.UserRegistry;
import app.util.Codec;
import app.util.NotificationCenter;
import am.open.chat.emotion.EmojiTextLoader;
import im.action.ImAction;
import im.user.cmd.UserInfoRequest;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class TeamDetailTask extends ImAction {

    // the call site sets them

    /**
     * pre-assigned
     * it's set in {@link TeamSyncTask}
     * 群 id
     * 在{@link TeamSyncTask}中使用的，设置给这个任务
     */
    public long teamId;

    /**
     * 群属性
     */
    JSONObject teamInfo;

    /**
     * 群基本信息（群类型，群名称，群所创建者，简介，额外信息，最大容量）是否同步数据到本地
     */
    boolean teamInfoLoaded = false;

    /**
     * 群成员信息是否同步数据到本地
     */
    boolean membersLoaded = false;

    /**
     * 该群的群成员信息
     */
    ArrayList memberIds = new ArrayList();


    public TeamDetailTask() {
        stepCount = 2;
    }

    @Override
    public final void runStep(int step) {

        switch (step) {
            case 1:
                // The two commands are independent, so their replies can arrive in either order;
                // the two loaded flags cover both orders.
                TeamInfoCommand teamInfoCommand = new TeamInfoCommand();
                teamInfoCommand.failureListener = new TeamInfoFailCallback(this);
                teamInfoCommand.recvListener = new TeamInfoCallback(this);
                teamInfoCommand.setTeamId(teamId);
                teamInfoCommand.enqueue();

                TeamMembersCommand teamMembersCommand = new TeamMembersCommand();
                teamMembersCommand.failureListener = new MembersFailCallback(this);
                teamMembersCommand.recvListener = new MembersCallback(this);
                teamMembersCommand.teamId = teamId;
                teamMembersCommand.enqueue();
                break;
            case 2:
                // With no members, the member side is complete at once; if the info reply has not
                // arrived yet, TeamInfoCallback calls finish() when it does.
                if (memberIds.size() == 0)
                {
                    // no members
                    membersLoaded = true;
                    if (teamInfoLoaded)
                    {
                        finish();
                    }
                    break;
                }

                UserInfoRequest request = new UserInfoRequest();
                boolean allHit = true;
                // Example: members [5, 7, 0], where user 5 has a stored name and user 7 does not.
                // The 0 is reported through logError and skipped, 5 is a hit, and 7 is added to
                // the request, so allHit becomes false.
                for (Object memberId : memberIds)
                {
                    //从群成员列表中获取一个群成员
                    long uid = (Long) memberId;
                    if (uid == 0L) {
                        EmojiTextLoader.logError();
                    } else {
                        // 检查本地是否已有该用户，否则拉取
                        boolean contained = UserRegistry.getInstance().getNameById(uid).length() != 0;

                        // A user counts as known when the registry returns a non-empty name.
                        if (!contained) {
                            request.addUid(uid);
                            allHit = false;
                        }
                    }
                }

                // When nothing needs fetching, the member side is complete at once; otherwise
                // UserInfoCallback sets membersLoaded when the request returns.
                if (allHit) {
                    membersLoaded = true;
                    if (teamInfoLoaded){
                        finish();
                    }
                } else {
                    // Besides the uids, the request asks for the cid property.
                    request.addProperty("cid");
                    request.failureListener = new UserInfoFailCallback(this);
                    request.recvListener = new UserInfoCallback(this);
                    request.enqueue();
                }

                break;
        }
    }

    @Override
    public final void execute() {
        // Only non-positive ids are rejected here.
        if (teamId <= 0L) {
            failWithImError();
        }
    }

    @Override
    public final void onFinish() {
       // no info means the team is gone (TeamInfoCallback), so nothing is saved
       if (teamInfo == null)
           return;
       // The registry entry is updated in place. Its teamId must be non-zero and equal to the
       // reply's teamid, and the owner uid must be non-zero, or the remaining fields are skipped
       // with a logged error. Each of these checks only skips fields; the member save below still
       // runs.
       TeamInfo team = TeamRegistry.getInstance().getTeam(teamId);
       // save team info
        try {
            if (team.teamId == 0L) {
                EmojiTextLoader.logError();
            }
            else {
                long teamId = teamInfo.getLong("teamid");
                if (teamId == 0L) {
                    EmojiTextLoader.logError();
                }
                else if (teamId != team.teamId) {
                    EmojiTextLoader.logError();
                }
                else {
                    team.teamType = TeamInfo.TeamType.fromValue(teamInfo.getInt("teamtype"));
                    team.teamName = teamInfo.getString("teamname");
                    team.ownerId = teamInfo.getLong("uid");
                    if (team.ownerId == 0L) {
                        EmojiTextLoader.logError();
                    }
                    else {
                        // The leader is set to the same uid as the owner.
                        team.leaderId = team.ownerId;
                        team.coreInfo = teamInfo.getString("coreinfo");
                        // coreinfo and exinfo are base64-decoded only when they are non-empty, so
                        // an empty string is stored as it is.
                        if (team.coreInfo.length() > 0)
                        {
                            team.coreInfo = Codec.base64Decode(team.coreInfo);
                        }

                        team.exInfo = teamInfo.getString("exinfo");
                        if (team.exInfo.length() > 0)
                        {
                            team.exInfo = Codec.base64Decode(team.exInfo);
                        }

                        team.maxCount = teamInfo.getLong("maxcount");
                        // A zero capacity is logged but still stored.
                        if (team.maxCount == 0L) {
                            EmojiTextLoader.logError();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A missing or non-numeric JSON field returns here, before the member save, so nothing
            // is saved or announced.
            e.printStackTrace();
            EmojiTextLoader.logError();
            return;
        }

        // save 群成员
        if (memberIds.size() == 0) {
            // Without members, the team is neither saved nor announced.
            EmojiTextLoader.logError();
        } else {
            team.setMemberIds(memberIds);
            team.save();
            // This teamId is the field; for team 42 the notification name is TeamUpdated:42.
            NotificationCenter.getInstance().postEmpty("TeamUpdated:" + teamId);
        }
    }
}
