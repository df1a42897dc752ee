/*
 * Forwards any failure of a single unit packet to the owning SendContentTask as a network status;
 * which unit failed is not passed on.
 */
package im.action;

import app.net.Packet;

import org.json.JSONObject;

final class UnitSendFailedListener implements Packet.FailureListener {

    private SendContentTask task;

    UnitSendFailedListener(SendContentTask task) {
        this.task = task;
    }

    @Override
    public final void onCommonFailed(Packet.ErrorCode errorCode, long resultCode, JSONObject errorDesc) {
        this.task.onNetworkStatus(errorCode);
    }
}
