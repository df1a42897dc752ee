/*
 * Represents one part of a message split into several, carrying a part index and a part count.
 * Server JSON gives an outer Unit message whose content is Base64 of an inner JSON object, and the
 * constructor unpacks it so the fields describe the inner message. Only parts not marked received
 * are stored, in a temporary directory per team and client send time.
 */
package app.chat.message;

import app.util.Codec;
import am.open.chat.emotion.EmojiTextLoader;
import im.user.LoginSession;
import app.user.UserRegistry;

import org.json.JSONException;
import org.json.JSONObject;

public final class SplitChatMsg extends TeamChatMsg {
    private long fromUid;

    public int partIndex;
    public int partCount;

    public SplitChatMsg() {
        hierarchyDepth = 2;
    }

    /**
     * Keeps the uid and resolves the sender name from it; getFromUid returns this uid directly
     * instead of looking up the name as TeamChatMsg does.
     */
    public final void setFromUid(long fromUid) {
        if (fromUid == 0) {
            EmojiTextLoader.logError();
        } else {
            this.fromUid = fromUid;
            fromName = UserRegistry.getInstance().getNameById(fromUid);
        }
    }

    public SplitChatMsg(JSONObject jsonMsg) {
        super(jsonMsg);
        hierarchyDepth = 2;
        // The outer message must be a Unit with content and a server id, and no client send time
        // yet; any other state only triggers an error call and keeps the outer fields.
        if (content.length() == 0) {
            EmojiTextLoader.logError();
        } else if (clientSendTime != 0) {
            EmojiTextLoader.logError();
        } else if (msgType != MsgType.Unit) {
            EmojiTextLoader.logError();
        } else if (msgId == 0) {
            EmojiTextLoader.logError();
        } else {
            // 分片消息的content域是再次打包的JSON串,因此要先解开一次
            String unwrappedContent = Codec.base64Decode(content);
            try {
                // The inner object overwrites clientSendTime, msgType, the part fields and
                // content; a failed read stops with the fields read so far.
                jsonMsg = new JSONObject(unwrappedContent);
                clientSendTime = jsonMsg.getLong("clientSendTime");
                msgType = MsgType.fromCode(jsonMsg.getInt("msgType"));
                partCount = jsonMsg.getInt("count");
                partIndex = jsonMsg.getInt("index");
                content = jsonMsg.getString("content");
            } catch (JSONException error) {
                error.printStackTrace();
                EmojiTextLoader.logError();
                return;
            }

            if (clientSendTime == 0) {
                EmojiTextLoader.logError();
            } else if (msgType == MsgType.Unit) {
                EmojiTextLoader.logError();
            } else if (partCount <= 0) {
                EmojiTextLoader.logError();
            } else if (partIndex >= partCount) {
                EmojiTextLoader.logError();
            } else {
                // Content over 400 characters triggers an error call but is still kept.
                if (content.length() > 400) {
                    EmojiTextLoader.logError();
                }
            }
        }
    }

    @Override
    public final long getFromUid() {
        if (fromUid == 0) {
            EmojiTextLoader.logError();
        }
        return fromUid;
    }

    @Override
    public final boolean isEnabled() {
        boolean enabled = false;
        if (LoginSession.getInstance().getUserId() == 0) {
            EmojiTextLoader.logError();
        } else {
            // 收到的分片消息不存储
            if (!received) {
                setInternalSubDir("tmp", 0);
                setExternalSubDir("tmp", 0);
                setInternalSubDir(Long.toHexString(LoginSession.getInstance().getUserId()), 1);
                setExternalSubDir("" + LoginSession.getInstance().getUserId(), 1);
                // For example, team 26, time 255 and part 10 give internal dir 1a_ff and file a,
                // and external 26_255 and 10.
                setInternalSubDir(Long.toHexString(teamId) + "_" + Long.toHexString(clientSendTime), 2);
                setExternalSubDir(teamId + "_" + clientSendTime, 2);
                internalName = Integer.toHexString(partIndex);
                externalName = "" + partIndex;
                enabled = true;
            }
        }
        return enabled;
    }
}
