package app.message.send;

import app.net.Packet;

import org.json.JSONObject;

/**
 * Passes the network error code of a one-to-one send back to the UserMessageSendTask.
 */
final class UserSendFailListener implements Packet.FailureListener {
    private UserMessageSendTask task;

    UserSendFailListener(UserMessageSendTask sendTask) {
        this.task = sendTask;
    }

    /**
     * Only the error code is passed on. The long and the JSON argument are ignored.
     */
    @Override
    public final void onCommonFailed(Packet.ErrorCode errorCode, long j, JSONObject jSONObject) {
        // The task decides whether to retry or fail based on this error code.
        this.task.onNetworkStatus(errorCode);
    }
}
