/*
 * Caches team chat messages for the logged-in user in four maps keyed by strings joined with
 * "_T_": unsent local messages, sent ones, received ones and split message parts. Each getter
 * returns the cached object, or builds one, loads it from storage and caches it. parseMsg builds
 * messages from server JSON. The instance is tied to the uid current at construction, so
 * getInstance swaps in a fresh cache when the login changes, and a stale instance's parseMsg and
 * message getters return null.
 */
package app.chat.message;

import am.open.chat.emotion.EmojiTextLoader;
import im.user.LoginSession;
import im.message.cache.ChatMessage;
import app.user.UserRegistry;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class MsgCache {
    private static volatile MsgCache instance;

    /**
     * Uid of the user logged in when the cache was built; 0 if none, which makes parseMsg,
     * getLocalMsg, getRecvMsg and getSentMsg return null.
     */
    private long ownerUid;

    /**
     * Keyed by team id and client send time; for example, team 9 and time 100 give 9_T_100.
     */
    private HashMap<String, TeamChatMsg> localMsgs;
    private HashMap<String, TeamChatMsg> sentMsgs;
    private HashMap<String, TeamChatMsg> recvMsgs;
    /**
     * Keyed by sender uid, client send time and part index.
     */
    private HashMap<String, SplitChatMsg> splitMsgs;

    private MsgCache() {
        localMsgs = new HashMap<>();
        sentMsgs = new HashMap<>();
        recvMsgs = new HashMap<>();
        splitMsgs = new HashMap<>();
        ownerUid = LoginSession.getInstance().getUserId();
    }

    public TeamChatMsg parseMsg(JSONObject jsonMsg) {
        TeamChatMsg result = null;

        if (ownerUid == 0) {
            EmojiTextLoader.logError();
        } else if (ownerUid != LoginSession.getInstance().getUserId()) {
            EmojiTextLoader.logError();
        } else if (jsonMsg == null) {
            EmojiTextLoader.logError();
        } else if (!(jsonMsg instanceof JSONObject)) {
            EmojiTextLoader.logError();
        } else {
            int code;
            try {
                code = jsonMsg.getInt("msgtype");
            } catch (JSONException error) {
                error.printStackTrace();
                EmojiTextLoader.logError();
                return result;
            }
            // Split parts skip the lookup: they are always built fresh and never put in recvMsgs.
            ChatMessage.MessageType msgType = ChatMessage.MessageType.fromCode(code);
            String key = "";
            if (msgType != ChatMessage.MessageType.Unit) {
                long fromUid;
                try {
                    fromUid = jsonMsg.getLong("fromuid");
                } catch (JSONException error) {
                    error.printStackTrace();
                    EmojiTextLoader.logError();
                    return result;
                }
                if (fromUid == 0) {
                    EmojiTextLoader.logError();
                    return result;
                }

                // When the registry gives an empty name, no key is formed, so the message built
                // below is returned but not cached.
                String fromName = UserRegistry.getInstance().getNameById(fromUid);

                long msgId;
                try {
                    msgId = jsonMsg.getLong("msgid");
                } catch (JSONException error) {
                    error.printStackTrace();
                    EmojiTextLoader.logError();
                    return result;
                }

                if (fromName.length() > 0) {
                    // Received messages parsed here are keyed by sender name; for example, name x
                    // and msgid 7 give x_T_7, so parsing the same message again returns the cached
                    // object.
                    key = fromName + "_T_" + msgId;
                    result = recvMsgs.get(key);
                }
            }
            if (result == null) {
                if (msgType == ChatMessage.MessageType.Unit) {
                    result = new SplitChatMsg(jsonMsg);
                } else {
                    result = new TeamChatMsg(jsonMsg);
                    if(key.length()!=0) {
                        recvMsgs.put(key, result);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Double-checked locking, which works because instance is volatile. A cache of another user
     * (one who logged out) is replaced.
     */
    public static MsgCache getInstance() {
        if (instance == null || instance.ownerUid != LoginSession.getInstance().getUserId()) {
            synchronized (MsgCache.class) {
                if (instance == null || instance.ownerUid != LoginSession.getInstance().getUserId()) {
                    instance = new MsgCache();
                }
            }
        }
        return instance;
    }

    /**
     * Rekeys an acknowledged message from its local key to selfName plus the server id without
     * reloading it; an absent local entry only triggers an error call.
     */
    private void moveLocalToSent(long toTeamId, long clientSendTime, String selfName, long msgId) {
        // 直接从localMsgs中取出,而不是用getLocalMsg()创建
        String localKey = toTeamId + "_T_" + clientSendTime;
        TeamChatMsg msg = localMsgs.get(localKey);
        if (msg == null) {
            EmojiTextLoader.logError();
        } else {
            String sentKey = selfName + "_T_" + msgId;
            sentMsgs.put(sentKey, msg);
            localMsgs.remove(localKey);
        }
    }

    private TeamChatMsg getLocalMsg(long toTeamId, long clientSendTime) {
        TeamChatMsg result = null;

        if (ownerUid == 0) {
            EmojiTextLoader.logError();
        } else if (ownerUid != LoginSession.getInstance().getUserId()) {
            EmojiTextLoader.logError();
        } else {
            String key = toTeamId + "_T_" + clientSendTime;
            result = localMsgs.get(key);
            // A miss creates an outgoing message with the current nickname as sender, and loads
            // any stored copy before caching it.
            if (result == null) {
                result = new TeamChatMsg();
                result.fromName = LoginSession.getInstance().getNickname();
                result.teamId = toTeamId;
                result.clientSendTime = clientSendTime;
                result.load();
                localMsgs.put(key, result);
            }
        }

        return result;
    }

    public final TeamChatMsg getRecvMsg(long fromUid, long msgId) {
        TeamChatMsg result = null;

        if (ownerUid == 0) {
            EmojiTextLoader.logError();
        } else if (ownerUid != LoginSession.getInstance().getUserId()) {
            EmojiTextLoader.logError();
        } else if (msgId == 0) {
            EmojiTextLoader.logError();
        } else {
            // Keyed by the sender uid, not a name; for example, uid 3 and msg 8 give 3_T_8, and
            // the new message stores that uid in teamId.
            String key = fromUid + "_T_" + msgId;
            result = recvMsgs.get(key);
            if (result == null) {
                result = new TeamChatMsg();
                result.teamId = fromUid;
                result.msgId = msgId;
                result.received = true;
                result.load();
                recvMsgs.put(key, result);
            }
        }

        return result;
    }

    private TeamChatMsg getSentMsg(long toUid, long msgId) {
        TeamChatMsg result = null;
        if (ownerUid == 0) {
            EmojiTextLoader.logError();
        } else if (ownerUid != LoginSession.getInstance().getUserId()) {
            EmojiTextLoader.logError();
        } else if (msgId == 0) {
            EmojiTextLoader.logError();
        } else {
            // Keyed by the recipient uid and the server id, so msgId 0 is refused before any
            // lookup.
            String key = toUid + "_T_" + msgId;
            result = sentMsgs.get(key);
            if (result == null) {
                result = new TeamChatMsg();
                result.fromName = LoginSession.getInstance().getNickname();
                result.teamId = toUid;
                result.msgId = msgId;
                result.load();
                sentMsgs.put(key, result);
            }
        }
        return result;
    }

    public final SplitChatMsg getSplitMsg(long fromUid, long clientSendTime, int partIndex, int partCount) {
        // For example, sender 5, time 100 and part 2 give 5_T_100_T_2.
        String key = fromUid + "_T_" + clientSendTime + "_T_" + partIndex;
        SplitChatMsg result = splitMsgs.get(key);

        if (result != null) {
            if (result.partCount != partCount) {
                EmojiTextLoader.logError();
            }
        } else {
            result = new SplitChatMsg();
            result.setFromUid(fromUid);
            result.clientSendTime = clientSendTime;
            result.partIndex = partIndex;
            // A stored part keeps its own partCount, and a mismatch only triggers an error call; a
            // part with nothing stored takes the caller's count. Either way the object is cached,
            // so later calls skip loading.
            if (result.load()) {
                if (result.partCount != partCount) {
                    EmojiTextLoader.logError();
                }
            } else {
                result.partCount = partCount;
            }
            splitMsgs.put(key, result);
        }

        return result;
    }
}
