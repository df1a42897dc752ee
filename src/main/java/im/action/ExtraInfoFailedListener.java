/*
 * Forwards any failure of the extra-info user query to the owning ExtraInfoTask as a network
 * status; the result code and description are not used.
 */
package im.action;

import app.net.Packet;

import org.json.JSONObject;

final class ExtraInfoFailedListener implements Packet.FailureListener {

    private ExtraInfoTask task;

    ExtraInfoFailedListener(ExtraInfoTask task) {
        this.task = task;
    }

    @Override
    public final void onCommonFailed(Packet.ErrorCode errorCode, long resultCode, JSONObject errorDesc) {
        this.task.onNetworkStatus(errorCode);
    }
}
