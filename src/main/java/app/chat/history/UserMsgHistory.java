/*
 * Holds, for one peer, the ordered keys of the messages exchanged with it, newest at index 0, and
 * resolves each key to a ChatMessage through MessageCache. A key is "R_" plus a server id for a
 * received message, or "S_" plus a server id for a sent one. It is a bare decimal client send time
 * for a sent message the server has not yet acknowledged. replaceWithSent and addSentKey turn the
 * bare form into the "S_" form.
 */
package app.chat.history;

import app.util.PersistentData;
import am.open.chat.emotion.EmojiTextLoader;
import im.user.LoginSession;
import im.message.cache.ChatMessage;
import im.message.cache.MessageCache;

import java.util.ArrayList;

/**
 * 用户消息历史记录类
 *
 */
public class UserMsgHistory extends PersistentData {
    public long    ownerUid; // 绑定本地用户ID
    public String  ownerName = ""; // 外部自行取得
    public long    lastMsgId;
    public ArrayList<String> msgKeys;

    public UserMsgHistory() {
        hierarchyDepth = 2;
        msgKeys = new ArrayList<String>();
        // Binds the history to whoever is logged in at construction; HistoryRegistry compares this
        // uid to discard histories of a previous user.
        ownerUid = LoginSession.getInstance().getUserId();

        addInternalSubDir("IUM");
        addExternalSubDir("IMUserMsg");
    }

    public final ChatMessage getMessage(int index) {
        ChatMessage result;

        // An index past the end gives null after an error call.
        if (index >= msgKeys.size()) {
            EmojiTextLoader.logError();
            result = null;
        } else {
            System.out.println(msgKeys.toString());
            String key = msgKeys.get(index);
            // For example, R_42 is looked up as getReceivedMessage(ownerName, 42), and S_42 the
            // same way as a sent message; an id or time of 0 gives null.
            if (key.startsWith("R_")) {
                long msgId = Long.parseLong(key.substring(2));
                if (msgId == 0) {
                    EmojiTextLoader.logError();
                    result = null;
                } else {
                    result = MessageCache.getInstance().getReceivedMessage(ownerName, msgId);
                }
            } else if (key.startsWith("S_")) {
                long msgId = Long.parseLong(key.substring(2));
                if (msgId == 0) {
                    EmojiTextLoader.logError();
                    result = null;
                } else {
                    result = MessageCache.getInstance().getSentMessage(ownerName, msgId);
                }
            } else {
                long clientSendTime = Long.parseLong(key);
                if (clientSendTime == 0) {
                    EmojiTextLoader.logError();
                    result = null;
                } else {
                    result = MessageCache.getInstance().getMessageById(clientSendTime);
                    // The cache loads it without a peer name, which load needs; load it again with
                    // this history's peer.
                    if (result.toUserName.length() == 0) {
                        result.toUserName = ownerName;
                        result.load();
                    }
                }
            }
        }

        return result;
    }

    public final void addRecvKey(long msgId) {
        msgKeys.add(0, "R_" + msgId);
    }

    public final void replaceWithSent(long clientSendTime, long msgId) {
        // Scans from the oldest key toward the newest and replaces the first bare key equal to
        // clientSendTime in place, keeping its position. For example, keys [R_7, 1700] with (1700,
        // 55) become [R_7, S_55]. With no match, the sent key is prepended as new.
        for (int index = msgKeys.size() - 1; index >= 0; --index) {
            String key = msgKeys.get(index);
            // Bare keys must be decimal, since Long.parseLong throws on anything else.
            if (!key.startsWith("R_") && !key.startsWith("S_")) {
                if (Long.parseLong(key) == clientSendTime) {
                    // 用服务器ID替换本地键
                    msgKeys.remove(index);
                    msgKeys.add(index, "S_" + msgId);
                    return;
                }
            }
        }
        msgKeys.add(0, "S_" + msgId);
    }

    public final void addSentKey(ChatMessage msg) {
        // Does the same replacement as replaceWithSent, using msg.localMsgId as the client send
        // time; both ids must be nonzero, or only an error call is made.
        if (msg.localMsgId == 0) {
            EmojiTextLoader.logError();
        } else if (msg.msgId != 0) {
            for (int index = msgKeys.size() - 1; index >= 0; --index) {
                String key = msgKeys.get(index);
                if (!key.startsWith("R_") && !key.startsWith("S_")) {
                    if (Long.parseLong(key) == msg.localMsgId) {
                        // 用服务器ID替换本地键
                        msgKeys.remove(index);
                        msgKeys.add(index, "S_" + msg.msgId);
                        return;
                    }
                }
            }
            msgKeys.add(0, "S_" + msg.msgId);
        } else {
            EmojiTextLoader.logError();
        }
    }

    public final void addPlainKey(long msgId) {
        msgKeys.add(0, msgId + "");
    }

    public final String getNotificationKey() {
        String result;
        if (ownerName.length() == 0) {
            EmojiTextLoader.logError();
            result = "";
        } else {
            result = "recvMsgNotificationKey:" + ownerName;
        }
        return result;
    }
}
