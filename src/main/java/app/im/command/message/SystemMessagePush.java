/*
 * Handles a system-message push (code 35100): while logged in, it parses the body, posts the text
 * to IMReceiveSystemText observers and acknowledges it with a SystemMessageReceived packet.
 */
package app.im.command.message;

import am.open.chat.emotion.EmojiTextLoader;
import app.im.command.ImCommand;
import im.user.LoginSession;
import app.chat.history.SystemMsgRecord;
import app.net.PushPacket;
import app.util.NotificationCenter;

import am.open.data.IMMyself;

import org.json.JSONObject;

public final class SystemMessagePush extends PushPacket {
    public SystemMessagePush() {
        this.cmd = ImCommand.IM_PUSH_CMD_IM_SYSTEM_MSG.getCode();
    }

    @Override
    public final void fillBody(JSONObject body) {
        // When not logged in, the push is ignored and no receipt is sent.
        if (LoginSession.getInstance().getLoginStatus() == IMMyself.LoginStatus.Logined) {
            SystemMsgRecord systemMsg = new SystemMsgRecord(body);
            // A message addressed to another user id is logged and dropped, with no notification
            // and no receipt.
            if (systemMsg.toUid != LoginSession.getInstance().getUserId()) {
                EmojiTextLoader.logError();
                return;
            }
            NotificationCenter.getInstance().post("IMReceiveSystemText", systemMsg.systemMsg);
            SystemMessageReceived packet = new SystemMessageReceived();
            packet.systemMsgId = systemMsg.systemMsgId;
            packet.enqueue();
        }
    }
}
