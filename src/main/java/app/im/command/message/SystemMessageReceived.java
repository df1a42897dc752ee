/*
 * Receipt for a system message (code 30200), carrying the acknowledged id under the systemmsgid
 * key; SystemMessagePush enqueues it after the message has been posted to observers.
 */
package app.im.command.message;

import am.open.chat.emotion.EmojiTextLoader;
import app.im.command.ImCommand;
import app.net.Packet;

import org.json.JSONException;
import org.json.JSONObject;

public final class SystemMessageReceived extends Packet {
    public long systemMsgId;

    public SystemMessageReceived() {
        this.cmd = ImCommand.IM_CMD_IM_SYSTEM_MSG_RECEIVED.getCode();
    }

    @Override
    public final void onPrepare() {
        EmojiTextLoader.logError();
    }

    @Override
    public final void onResponse() {
    }

    @Override
    public final void fillBody(JSONObject body) {
    }

    @Override
    public final void buildJson() throws JSONException {
        this.json.put("systemmsgid", this.systemMsgId);
    }

    @Override
    public final void onRetry() {
    }
}
