package app.message.send;

import app.net.Packet;

import org.json.JSONObject;

/**
 * Passes the network error code of a team send back to the TeamMessageSendTask.
 */
final class TeamSendFailListener implements Packet.FailureListener {
    private TeamMessageSendTask task;

    TeamSendFailListener(TeamMessageSendTask sendTask) {
        // The task is held so the error code can reach it. The token and JSON from the failure are
        // not passed on.
        this.task = sendTask;
    }

    @Override
    public final void onCommonFailed(Packet.ErrorCode errorCode, long j, JSONObject jSONObject) {
        // The task's retry or failure handling depends on this error code.
        this.task.onNetworkStatus(errorCode);
    }
}
