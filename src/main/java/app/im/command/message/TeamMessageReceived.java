/*
 * Receipt packet for a team message (code 30202), identified by its message id and team id.
 */
package app.im.command.message;

import am.open.chat.emotion.EmojiTextLoader;
import app.im.command.ImCommand;
import app.net.Packet;

import org.json.JSONException;
import org.json.JSONObject;

public final class TeamMessageReceived extends Packet {
    public long msgId;
    public long teamId;

    public TeamMessageReceived() {
        this.cmd = ImCommand.IM_CMD_IM_TEAM_MSG_RECEIVED.getCode();
    }

    @Override
    public final void fillBody(JSONObject body) {
    }

    @Override
    public final void buildJson() throws JSONException {
        // Both ids must be nonzero; if either is 0, the error is logged and neither key is written
        // to the json.
        if (this.msgId == 0) {
            EmojiTextLoader.logError();
        } else if (this.teamId == 0) {
            EmojiTextLoader.logError();
        } else {
            this.json.put("msgid", this.msgId);
            this.json.put("teamid", this.teamId);
        }
    }
}
