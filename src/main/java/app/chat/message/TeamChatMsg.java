/*
 * Models one team chat message and decides where it is stored. A message is either received and
 * filled from server JSON, or outgoing, built locally and identified by its client send time until
 * the server assigns msgId. isEnabled checks those identities and sets the storage path from them,
 * so teamId, msgId, clientSendTime, received and msgType must hold their final values before the
 * path is used. MsgType maps the integer codes used in server JSON.
 */
package app.chat.message;

import app.util.Codec;
import app.util.PersistentData;
import am.open.chat.emotion.EmojiTextLoader;
import im.user.InputValidator;
import im.user.LoginSession;
import app.user.UserRegistry;
import android.util.SparseArray;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群聊消息类
 *
 */
public class TeamChatMsg extends PersistentData {
    public long teamId;
    /**
     * Sender name; getFromUid maps it back to a uid.
     */
    public String fromName = "";
    public long msgId;
    public long sendTime;
    public String content = "";
    public MsgType msgType = MsgType.Normal;
    public boolean received;

    /**
     * Identifies an outgoing message before the server assigns msgId.
     */
    public long clientSendTime;

    public TeamChatMsg() {
    }

    public TeamChatMsg(JSONObject jsonMsg) {
        try {
            // Set first, so a message that fails parsing below is still marked received.
            received = true;
            sendTime = jsonMsg.getLong("sendtime");
            content = jsonMsg.getString("msgcontent");
            msgId = jsonMsg.getLong("msgid");
            msgType = MsgType.fromCode(jsonMsg.getInt("msgtype"));

            long fromUid = jsonMsg.getLong("fromuid");
            // Every failure path, including a JSON error, leaves teamId at 0, which isEnabled
            // treats as nothing to store.
            if (fromUid == 0) {
                EmojiTextLoader.logError();
                return;
            }
            fromName = UserRegistry.getInstance().getNameById(fromUid);
            if (fromName.length() == 0) {
                EmojiTextLoader.logError();
                return;
            }

            teamId = jsonMsg.getLong("toteamid");
            if (teamId == 0) {
                EmojiTextLoader.logError();
                return;
            }
        } catch (JSONException error) {
            error.printStackTrace();
            EmojiTextLoader.logError();
        }
    }

    public long getFromUid() {
        long fromUid;
        // A name that fails InputValidator's user id check gives uid 0 without a registry lookup.
        if (!InputValidator.isValidCustomUserId(fromName)) {
            EmojiTextLoader.logError();
            fromUid = 0;
        } else {
            fromUid = UserRegistry.getInstance().getIdByName(fromName);
        }
        return fromUid;
    }

    @Override
    public boolean isEnabled() {
        boolean enabled = false;
        // There are three cases: no team disables without an error call, a received message needs
        // msgId, and an outgoing one needs msgId or clientSendTime.
        if (teamId == 0) {
            // do nothing
        } else if (received) {
            // 已经收到的消息肯定有msgId
            if (msgId == 0) {
                EmojiTextLoader.logError();
            } else {
                enabled = true;
            }
        } else {
            // 发出的消息，可能有msgId也可能没有，但是去掉msgId后肯定有clientSendTime
            if (msgId == 0 && clientSendTime == 0) {
                EmojiTextLoader.logError();
            } else {
                enabled = true;
            }
        }

        if (enabled) {
            if (LoginSession.getInstance().getUserId() == 0) {
                EmojiTextLoader.logError();
                enabled = false;
            } else {
                // Split parts are refused here; SplitChatMsg overrides this method with its own
                // path.
                if (msgType == MsgType.Unit) {
                    EmojiTextLoader.logError();
                    enabled = false;
                } else {
                    setInternalSubDir("ITCMH", 0);
                    setExternalSubDir("IMTeamChatMsgHistory", 0);
                    setInternalSubDir(Long.toHexString(LoginSession.getInstance().getUserId()), 1);
                    setExternalSubDir("" + LoginSession.getInstance().getUserId(), 1);
                    // The team id is hex-encoded and validated, then hashed with MD5 for the
                    // internal directory and used as is for the external one.
                    String hexTeamId = Long.toHexString(teamId);
                    if (!InputValidator.isValidGroupId(hexTeamId)) {
                        EmojiTextLoader.logError();
                        enabled = false;
                    } else {
                        setInternalSubDir(Codec.md5HexOfString(hexTeamId), 2);
                        setExternalSubDir(hexTeamId, 2);
                        if (received) {
                            if (msgId == 0) {
                                // 收到的消息必须有服务器ID
                                EmojiTextLoader.logError();
                                enabled = false;
                            } else {
                                // For example, a received msgId 255 gives internal file R_ff and
                                // external R_255, and a sent one with msgId gives S_ff and S_255;
                                // without msgId, clientSendTime 255 gives ff and 255.
                                internalName = "R_" + Long.toHexString(msgId);
                                externalName = "R_" + msgId;
                            }
                        } else {
                            if (msgId != 0) {
                                // 自己发出的消息优先用服务器ID作为文件名
                                internalName = "S_" + Long.toHexString(msgId);
                                externalName = "S_" + msgId;
                            } else {
                                // 自己发出的消息在没有服务器ID时用消息生成顺序区分
                                internalName = Long.toHexString(clientSendTime);
                                externalName = Long.toString(clientSendTime);
                            }
                        }
                    }
                }
            }
        }

        return enabled;
    }

    public enum MsgType {
        Normal(0), Unit(1), Audio(2), Photo(3),
        IMSDKGroupInfoUpdate(10), IMSDKGroupNewUser(11), IMSDKGroupUserRemoved(12),
        IMSDKGroupDeleted(13), IMSDKGroupQuit(14),
        Custom(100);                                         // 自定义消息

        private final int code;

        /**
         * Maps each code to its constant, filled once in the static block after all constants
         * exist.
         */
        private static final SparseArray byCode = new SparseArray();
        static {
            for (MsgType value : values()) {
                byCode.put(value.code, value);
            }
        }

        MsgType(int code) {
            this.code = code;
        }

        public static MsgType fromCode(int code) {
            // An unknown code, such as 5, gives null after an error call, so callers can get a
            // null msgType.
            MsgType result = (MsgType)byCode.get(code);
            if (result == null) {
                EmojiTextLoader.logError();
                result = null;
            }
            return result;
        }

        public final int getCode() {
            return code;
        }
    }
}
