/*
 * When the user info reply arrives, it marks the member side of a team detail task as loaded and
 * finishes the task if the team info is already in; the reply body is not read.
 */
package app.team.sync;

import app.net.Packet;

import org.json.JSONObject;

final class UserInfoCallback implements Packet.RecvListener {

    private TeamDetailTask task;
    UserInfoCallback(TeamDetailTask teamDetailTask) {
        this.task = teamDetailTask;
    }

    @Override
    public final void onRecvEnd(JSONObject json) {
        task.membersLoaded = true;
        if (task.teamInfoLoaded) {
            task.finish();
        }
    }
}
