package app.team.sync;

import app.net.Packet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MembersCallback implements Packet.RecvListener {

    private TeamDetailTask task;
    MembersCallback(TeamDetailTask teamDetailTask) {
        task = teamDetailTask;
    }

    /**
     * 获取群成员命令返回，把群成员放置本地仓库中
     * @param json 服务端返回的数据
     * @throws JSONException
     */
    @Override
    public final void onRecvEnd(JSONObject json) throws JSONException {
        //clear a old data
        task.memberIds.clear();

        // The list is rebuilt from scratch on every reply, so a retry never carries old members
        // forward.
        JSONArray array = json.getJSONArray("members");
        for (int i = 0; i < array.length(); i++) {
            long uid = array.getLong(i);

            // A zero uid makes the whole reply count as a server error, as in TeamIdListCallback.
            if (uid == 0L) {
                task.failWithServerError();
                return;
            }
            task.memberIds.add(uid);
        }
        // Moves the detail task on to step 2 to resolve member names.
        task.nextStep();
    }
}
