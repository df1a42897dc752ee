/*
 * Completes a TeamMessageSendTask from the server reply by copying msgid and sendtime onto the
 * task's message and finishing the task.
 */
package app.message.send;

import app.net.Packet;

import org.json.JSONException;
import org.json.JSONObject;

final class TeamSendRecvListener implements Packet.RecvListener {
    private TeamMessageSendTask task;

    TeamSendRecvListener(TeamMessageSendTask sendTask) {
        this.task = sendTask;
    }

    @Override
    public final void onRecvEnd(JSONObject jSONObject) throws JSONException {
        // getLong throws JSONException when a key is missing, so nothing on the message or task
        // changes in that case.
        long msgId = jSONObject.getLong("msgid");
        long sendTime = jSONObject.getLong("sendtime");
        this.task.message.msgId = msgId;
        this.task.message.sendTime = sendTime;
        this.task.finish();
    }
}
