/*
 * Forwards any failure of a one-packet content send to the owning SendContentTask as a network
 * status; the result code and description are ignored.
 */
package im.action;

import app.net.Packet;

import org.json.JSONObject;

final class ContentSendFailedListener implements Packet.FailureListener {

    private SendContentTask task;

    ContentSendFailedListener(SendContentTask task) {
        this.task = task;
    }

    @Override
    public final void onCommonFailed(Packet.ErrorCode errorCode, long resultCode, JSONObject errorDesc) {
        this.task.onNetworkStatus(errorCode);
    }
}
