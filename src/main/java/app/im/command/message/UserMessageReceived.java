/*
 * Receipt for a user message (code 30201), built by UserMessagePush from the message id and the
 * sender's uid.
 */
package app.im.command.message;

import am.open.chat.emotion.EmojiTextLoader;
import app.im.command.ImCommand;
import app.net.Packet;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserMessageReceived extends Packet {
    public long msgId;
    public long uid;

    public UserMessageReceived() {
        this.cmd = ImCommand.IM_CMD_IM_USER_MSG_RECEIVED.getCode();
    }

    @Override
    public final void onPrepare() {
        // Besides the shared error log, the message id is printed to standard output.
        EmojiTextLoader.logError();
        System.out.println("onRecvError - mMsgID:" + this.msgId);
    }

    @Override
    public final void onResponse() {
    }

    @Override
    public final void fillBody(JSONObject body) {
    }

    @Override
    public final void buildJson() throws JSONException {
        // Both values must be nonzero; otherwise the error is logged and the json gets neither
        // msgid nor uid.
        if (this.msgId == 0) {
            EmojiTextLoader.logError();
        } else if (this.uid == 0) {
            EmojiTextLoader.logError();
        } else {
            this.json.put("msgid", this.msgId);
            this.json.put("uid", this.uid);
        }
    }

    @Override
    public final void onRetry() {
    }
}
