package app.message.send;

import app.net.Packet;

import org.json.JSONObject;

/**
 * Passes the network error code of a one-to-one send back to the ResendTask.
 */
final class ResendFailListener implements Packet.FailureListener {
    private ResendTask task;

    ResendFailListener(ResendTask resendTask) {
        this.task = resendTask;
    }

    @Override
    public final void onCommonFailed(Packet.ErrorCode errorCode, long j, JSONObject jSONObject) {
        // The task decides whether to retry or fail based on this error code.
        this.task.onNetworkStatus(errorCode);
    }
}
