/*
 * Request that sends a team chat message (code 30102), carrying the target team id, the message
 * type code (Normal unless set) and the content text.
 */
package app.im.command.message;

import am.open.chat.emotion.EmojiTextLoader;
import app.im.command.ImCommand;
import app.chat.message.TeamChatMsg;
import app.net.Packet;

import org.json.JSONException;
import org.json.JSONObject;

public final class TeamMessageRequest extends Packet {
    public String content = "";
    public TeamChatMsg.MsgType msgType = TeamChatMsg.MsgType.Normal;
    private boolean pending;
    public long toTeamId;

    public TeamMessageRequest() {
        this.cmd = ImCommand.IM_CMD_IM_SEND_TEAM_MSG.getCode();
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
        // A team id of 0 is logged, and nothing is written to the json.
        if (this.toTeamId == 0) {
            EmojiTextLoader.logError();
            return;
        }
        // A null content is replaced by an empty string, in the field as well as the json, so it
        // is sent as an empty msgcontent.
        if (this.content == null) {
            this.content = "";
        }
        this.json.put("msgtype", this.msgType.getCode());
        this.json.put("toteamid", this.toTeamId);
        this.json.put("msgcontent", this.content);
    }

    @Override
    public final void onRetry() {
    }
}
