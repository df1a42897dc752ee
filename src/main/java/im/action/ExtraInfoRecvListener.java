/*
 * Finishes the owning ExtraInfoTask when the user-info reply arrives; the reply body itself is not
 * read.
 */
package im.action;

import app.net.Packet;

import org.json.JSONObject;

final class ExtraInfoRecvListener implements Packet.RecvListener {

    private ExtraInfoTask task;

    ExtraInfoRecvListener(ExtraInfoTask task) {
        this.task = task;
    }

    @Override
    public final void onRecvEnd(JSONObject result) {
        this.task.finish();

    }
}
