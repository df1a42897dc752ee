package app.team.sync;

import app.net.Packet;

import org.json.JSONObject;

/**
 * Ends the team detail task with the network status of the failed request.
 */
class TeamInfoFailCallback implements Packet.FailureListener {
    private final TeamDetailTask task;

    TeamInfoFailCallback(TeamDetailTask task) {
        this.task = task;
    }

    @Override
    public final void onCommonFailed(Packet.ErrorCode code, long errorCode, JSONObject json) {
        task.onNetworkStatus(code);
    }
}
