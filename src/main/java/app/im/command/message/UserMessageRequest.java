/*
 * Request that sends a one-to-one chat message (code 30101), carrying the recipient uid, the
 * message type code (Normal unless set) and the content text.
 */
package app.im.command.message;

import am.open.chat.emotion.EmojiTextLoader;
import app.im.command.ImCommand;
import im.message.cache.ChatMessage;
import app.net.Packet;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserMessageRequest extends Packet {
    public String content = "";
    public ChatMessage.MessageType msgType = ChatMessage.MessageType.Normal;
    public long toUid;

    public UserMessageRequest() {
        this.cmd = ImCommand.IM_CMD_IM_SEND_USER_MSG.getCode();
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
        // A recipient uid of 0 is logged, and the json is left without any keys.
        if (this.toUid == 0) {
            EmojiTextLoader.logError();
            return;
        }
        // A null content becomes an empty string, in the field as well as the json, so it is sent
        // as an empty msgcontent.
        if (this.content == null) {
            this.content = "";
        }
        this.json.put("msgtype", this.msgType.getCode());
        this.json.put("touid", this.toUid);
        this.json.put("msgcontent", this.content);
    }

    @Override
    public final void onRetry() {
    }
}
