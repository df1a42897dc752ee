/*
 * Represents one part of a message that was split across several server records. When parsed from
 * JSON, it first lets ChatMessage read the outer record. It then base64-decodes the content into
 * an inner JSON object holding the local id, the real message type, the part count, the part index
 * and the text. Parts are stored in a temporary folder per sender and local id, one file per
 * index, and getFromUid returns the id given to setPeerUid instead of looking up the name.
 */
package im.message.cache;

import app.util.Codec;
import im.user.LoginSession;
import app.user.UserRegistry;
import am.open.chat.emotion.EmojiTextLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拆分消息单元. @see ChatMessage
 */
public final class SplitMessage extends ChatMessage {
    /**
     * Total number of parts. For a parsed part to pass the checks, it must be above 0 and
     * partIndex must be below it.
     */
    public int partCount;

    public int partIndex;

    /**
     * Built empty for getUnitMessage, which sets the sender, local id and index before loading.
     */
    public SplitMessage() {
        hierarchyDepth = 2;
        received = true;
    }

    public SplitMessage(JSONObject json) {
        super(json);
        hierarchyDepth = 2;

        // The outer record must carry content, msgtype Unit and a nonzero msgid. Each failed check
        // only logs and leaves the part as the parent constructor filled it.
        if (content.length() == 0) {
        	EmojiTextLoader.logError();
        } else if (localMsgId != 0) {
        	EmojiTextLoader.logError();
        } else if (msgType != MessageType.Unit) {
        	EmojiTextLoader.logError();
        } else if (msgId == 0) {
        	EmojiTextLoader.logError();
        } else {
            String base64 = Codec.base64Decode(content);
            try {
                json = new JSONObject(base64);
                localMsgId = json.getLong("clientSendTime");
                // msgType is overwritten with the inner type, so a part that passes the checks
                // reports the type of the whole message, never Unit.
                msgType = MessageType.fromCode(json.getInt("msgType"));
                partCount = json.getInt("count");
                partIndex = json.getInt("index");
                content = json.getString("content");
            } catch (JSONException e) {
                e.printStackTrace();
                EmojiTextLoader.logError();
                return;
            }

            // These checks only log. The values read are kept even when a check fails, such as
            // index 3 with count 3, or content over 400 characters.
            if (localMsgId == 0) {
            	EmojiTextLoader.logError();
            } else if (msgType == MessageType.Unit) {
            	EmojiTextLoader.logError();
            } else if (partCount <= 0) {
            	EmojiTextLoader.logError();
            } else if (partIndex >= partCount) {
            	EmojiTextLoader.logError();
            } else if (content.length() > 400) {
            	EmojiTextLoader.logError();
            }
        }
    }

    public final void setPeerUid(long fromUid) {
        if (fromUid == 0) {
        	EmojiTextLoader.logError();
        } else {
            // The id is kept so that getFromUid need not look up the name again.
            peerUid = fromUid;
            fromUserName = UserRegistry.getInstance().getNameById(fromUid);
        }
    }

    @Override
    public final boolean isEnabled() {
        if (LoginSession.getInstance().getUserId() == 0) {
        	EmojiTextLoader.logError();
        } else {
            setInternalSubDir("tmp", 0);
            setExternalSubDir("tmp", 0);
            setInternalSubDir(Long.toHexString(LoginSession.getInstance().getUserId()), 1);
            setExternalSubDir(LoginSession.getInstance().getUserId() + "", 1);
            String name = getPeerName();
            if (name.length() != 0) {
                if (localMsgId == 0) {
                	EmojiTextLoader.logError();
                } else {
                    // Each split message gets its own directory: the peer name's hash joined to
                    // the hex local id. Each part gets a file named by its index, so part 10 is a
                    // internally and 10 externally.
                    setInternalSubDir(Codec.md5HexOfString(name) + "_" + Long.toHexString(localMsgId), 2);
                    setExternalSubDir(name + "_" + localMsgId, 2);
                    if (!received) {
                    	EmojiTextLoader.logError();
                    } else {
                        internalName = Integer.toHexString(partIndex);
                        externalName = partIndex + "";
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final long getFromUid() {
        if (peerUid == 0) {
        	EmojiTextLoader.logError();
        }
        return peerUid;
    }

    private long peerUid;
}
