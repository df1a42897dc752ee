/*
 * Handles the team id list reply. If the logged-in user no longer matches the task's owner uid,
 * the reply is ignored. Otherwise each id is appended to owner.teamIds, any zero or repeated id
 * fails the task as a server error, and a clean list advances the sync to step 2.
 */
package app.team.sync;

import app.net.Packet;
import im.user.LoginSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求群列表返回回调
 */
final class TeamIdListCallback implements Packet.RecvListener {

    private TeamSyncTask owner;

    TeamIdListCallback(TeamSyncTask task)
    {
        owner = task;
    }

    /**
     * 回调
     * @param param 服务端返回的数据
     * @throws org.json.JSONException
     */
    @Override
    public final void onRecvEnd(JSONObject param) throws JSONException {
        //这里做一下检查
        if (owner.getOwnerUid() != LoginSession.getInstance().getUserId())
        {
            // Returning here skips nextStep, so the sync task is not advanced by this reply.
            return;
        }

        JSONArray teamIdListArray = param.getJSONArray("teamidlist");

        for (int i = 0; i < teamIdListArray.length(); ++i)
        {
            Long teamId = teamIdListArray.getLong(i);
            if (teamId == 0L)
            {
                owner.failWithServerError();
                return;
            }

            // Repeats are checked against the ids already added, so a list [3, 3] fails on the
            // second entry.
            if (owner.teamIds.contains(teamId))
            {
                owner.failWithServerError();
                return;
            }

            owner.teamIds.add(teamId);
        }
        owner.nextStep();
    }
}
