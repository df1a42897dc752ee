package app.team.sync;

import app.net.Packet;
import im.user.LoginSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TeamInfoCallback implements Packet.RecvListener {

    TeamInfoCallback(TeamDetailTask task) {
        this.task = task;
    }

    private TeamDetailTask task;

    /**
     * 请求群属性命令返回的回调
     * @param json 服务端推送过来的数据
     * @throws JSONException
     */
    @Override
    public final void onRecvEnd(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("teaminfolist");
        // An empty info list means the team is no longer available. The id is removed from the
        // session list, teams reload only if something was removed, and this task finishes
        // without saving anything.
        if (array.length() == 0) {
            if (LoginSession.getInstance().removeFriend(task.teamId))
                LoginSession.getInstance().reloadTeams();
            task.finish();
        }
        else if (array.length() != 1) {
            // More than one entry is unexpected, since the request names a single team.
            task.failWithImError();
        }
        else {
            task.teamInfo = (JSONObject)array.get(0);

            if (task.teamInfo == null) {
                task.failWithImError();
            }
            else {
                // The reply must echo the requested id: zero counts as a server error, any other
                // mismatch as a local error.
                long teamId = task.teamInfo.getLong("teamid");

                if (teamId == 0L) {
                    task.failWithServerError();
                }
                else if (teamId != task.teamId) {
                    task.failWithImError();
                }
                else {
                    task.teamInfoLoaded = true;
                    // finish() runs here only when the member side is already done; otherwise the
                    // member path finishes.
                    if (task.membersLoaded) {
                        task.finish();
                    }
                }
            }
        }
    }
}
