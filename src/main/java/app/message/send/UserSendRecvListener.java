/*
 * Completes a UserMessageSendTask from the server reply by copying msgid and sendtime onto its
 * message. For a chunk, LongTextSendTask later reads these values through lastChunk.
 */
package app.message.send;

import app.net.Packet;

import org.json.JSONException;
import org.json.JSONObject;

final class UserSendRecvListener implements Packet.RecvListener {
    private UserMessageSendTask task;

    UserSendRecvListener(UserMessageSendTask sendTask) {
        this.task = sendTask;
    }

    @Override
    public final void onRecvEnd(JSONObject jSONObject) throws JSONException {
        this.task.message.msgId = jSONObject.getLong("msgid");
        this.task.message.sendTime = jSONObject.getLong("sendtime");
        this.task.finish();
    }
}
