/*
 * Caches chat messages in memory for the logged-in user and loads them from storage on first
 * request. Four maps hold them: outgoing messages by local id until a server msgId is known,
 * outgoing messages by peer name and msgId, incoming messages by sender name and msgId, and split
 * parts by sender id, local id and part index. storeMessage and rekeyMessage move an outgoing
 * message from the local-id map to the sent map once the server id exists. parseMessage turns
 * server JSON into a cached ChatMessage or an uncached SplitMessage, and getUnitMessage gathers
 * the parts.
 */
package im.message.cache;

import im.user.InputValidator;
import im.user.LoginSession;
import app.user.UserRegistry;
import am.open.chat.emotion.EmojiTextLoader;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息管理类 .
 */
public final class MessageCache {

	/**
	 * Declared volatile so that a thread which sees a non-null instance outside the lock in
	 * getInstance also sees its maps and ownUid fully set.
	 */
	private static volatile MessageCache instance;
    
    private MessageCache() {
        messagesById = new HashMap();
        sentMessages = new HashMap(); 
        receivedMessages = new HashMap();
        unitMessages = new HashMap();
        // Captured once; getInstance makes a new cache when the logged-in user has changed since.
        ownUid = LoginSession.getInstance().getUserId();

    }
    
    public static MessageCache getInstance() { 
        // a new cache for each logged-in user
        if (instance == null || instance.ownUid != LoginSession.getInstance().getUserId()) { 
            synchronized (MessageCache.class) { 
                // Checked again under the lock, so two threads that both saw a stale cache create
                // only one new one. Switching from user 5 to user 9 drops every cached message of
                // user 5.
                if (instance == null || instance.ownUid != LoginSession.getInstance().getUserId()) {
                    instance = new MessageCache(); 
                } 
            } 
        } 
        return instance; 
    }

    /**
     * 通过本地消息ID获取消息.
     */
    @SuppressWarnings("unchecked")
	public final ChatMessage getMessageById(long id) {
        // Keyed by the decimal local id. On a miss it builds a message with the current nickname
        // as sender, tries to load it, and caches it whether or not load succeeded.
        String key = id + "";
        ChatMessage message = (ChatMessage) messagesById.get(key);
        if (message == null) {
            message = new ChatMessage();
            message.fromUserName = LoginSession.getInstance().getNickname();
            message.localMsgId = id;
            message.load();
            messagesById.put(key, message);
        }
        return message;
    }

    @SuppressWarnings("unchecked")
	public final ChatMessage getSentMessage(String peerUserName, long id) {
        ChatMessage message = null;
        // ownUid must be set and must still match the logged-in user, so a cache held across a
        // user change returns null here.
        if (ownUid == 0) {
        	EmojiTextLoader.logError();
        } else if (ownUid != LoginSession.getInstance().getUserId()) {
        	EmojiTextLoader.logError();
        } else if (!InputValidator.isValidCustomUserId(peerUserName)) {
        	EmojiTextLoader.logError();
        } else if (id == 0) {
        	EmojiTextLoader.logError();
        } else {
            // Peer u1 and msgId 42 give the key u1_42. A miss is loaded from storage and cached
            // even if nothing was found.
            String key = peerUserName + "_" + id;
            message = (ChatMessage) sentMessages.get(key);
            if (message == null) {
                message = new ChatMessage();
                message.fromUserName = LoginSession.getInstance().getNickname();
                message.toUserName = peerUserName;
                message.msgId = id;
                message.load();
                sentMessages.put(key, message);
            }
        }
        return message;
    }

    @SuppressWarnings("unchecked")
	public final ChatMessage parseMessage(JSONObject json) {
        ChatMessage message = null;
        if (json == null) {
        	EmojiTextLoader.logError();
        } else if (!(json instanceof JSONObject)) {
        	EmojiTextLoader.logError();
        } else {
            int type = 0;
            try {
                // Only msgtype is read first, because it decides whether the record is a split
                // part or a whole message.
                type = json.getInt("msgtype");
            } catch (JSONException e) {
                e.printStackTrace();
                EmojiTextLoader.logError();
                return message;
            }
            ChatMessage.MessageType messageType = ChatMessage.MessageType.fromCode(type);
            String key = "";
            // Whole messages are looked up by sender name and msgid, so a record parsed twice
            // returns the same object. An unknown code yields a null type and also takes this
            // path.
            if (messageType != ChatMessage.MessageType.Unit) {
                try {
                    long fromUserId = json.getLong("fromuid");
                    if (fromUserId == 0) {
                    	EmojiTextLoader.logError();
                        return message;
                    }
                    String from = UserRegistry.getInstance().getNameById(fromUserId);
                    long id = json.getLong("msgid");
                    if (from.length() > 0) {
                        key = from + "_" + id;
                        message = (ChatMessage) receivedMessages.get(key);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    EmojiTextLoader.logError();
                    return message;
                }
            }
            if (message == null) {
                if (messageType == ChatMessage.MessageType.Unit) {
                    // Split parts are built but never cached here; getUnitMessage keeps parts
                    // under their own key.
                    message = new SplitMessage(json);
                } else {
                    message = new ChatMessage(json);
                    // An empty key means the sender name was unknown. Such a message is returned
                    // uncached.
                    if (key.length() != 0) {
                        receivedMessages.put(key, message);
                    }
                }
            }
        }
        return message;
    }
    
    @SuppressWarnings("unchecked")
	public final SplitMessage getUnitMessage(long fromUid, long localMsgId, int index,
                                             int count) {
        // Sender 7, local id 1000 and part 2 give the key 7_1000_2.
        String key = fromUid + "_" + localMsgId + "_" + index;
        SplitMessage unitMessage = (SplitMessage) unitMessages.get(key);
        if (unitMessage != null) {
            if (unitMessage.partCount != count) {
            	EmojiTextLoader.logError();
            }
        } else {
            unitMessage = new SplitMessage();
            unitMessage.setPeerUid(fromUid);
            unitMessage.localMsgId = localMsgId;
            unitMessage.partIndex = index;
            // A stored part keeps its saved partCount, and a mismatch with count only logs. A part
            // not found in storage takes count from the caller.
            if (unitMessage.load()) {
                if (unitMessage.partCount != count) {
                	EmojiTextLoader.logError();
                }
            } else {
                unitMessage.partCount = count;
            }
            // Cached whether it was loaded or new, so later calls return the same part object.
            unitMessages.put(key, unitMessage);
        }
        return unitMessage;
    }
    @SuppressWarnings("unchecked")
	public final void rekeyMessage(long localMsgId, String peerUserName, long msgId) {
        String idKey = localMsgId + "";
        ChatMessage message = (ChatMessage) messagesById.get(idKey);
        if (message == null) {
        	EmojiTextLoader.logError();
        } else {
            String key = peerUserName + "_" + msgId;
            sentMessages.put(key, message);
            messagesById.remove(idKey);
        }
    }
    @SuppressWarnings("unchecked")
	public final boolean registerMessage(ChatMessage message) {
        if (!message.received) {
        	EmojiTextLoader.logError();
        } else if (!InputValidator.isValidCustomUserId(message.fromUserName)) {
        	EmojiTextLoader.logError();
        } else if (message.getFromUid() == 0) {
        	EmojiTextLoader.logError();
        } else if (message.msgId == 0) {
        	EmojiTextLoader.logError();
        } else {
            String key = message.fromUserName + "_" + message.msgId;
            ChatMessage savedMessage = (ChatMessage) receivedMessages.get(key);
            if (savedMessage != null) {
                return (savedMessage == message);
            } else {
                receivedMessages.put(key, message);
                return true;
            }
        }
        return false;
    }
    @SuppressWarnings("unchecked")
	public final ChatMessage getReceivedMessage(String peerUserName, long id) {
        ChatMessage message = null;
        if (ownUid == 0) {
        	EmojiTextLoader.logError();
        } else if (!InputValidator.isValidCustomUserId(peerUserName)) {
        	EmojiTextLoader.logError();
        } else if (id == 0) {
        	EmojiTextLoader.logError();
        } else {
            String key = peerUserName + "_" + id;
            message = (ChatMessage) receivedMessages.get(key);
            if (message == null) {
                // Builds a received placeholder with the peer as sender and the own nickname as
                // recipient. With toUserName set, ChatMessage.load goes on to super.load().
                message = new ChatMessage();
                message.fromUserName = peerUserName;
                message.msgId = id;
                message.toUserName = LoginSession.getInstance().getNickname();
                message.received = true;
                message.load();
                receivedMessages.put(key, message);
            }
        }
        return message;
    }

    @SuppressWarnings("unchecked")
	public final void storeMessage(ChatMessage message) {
        if (message == null) {
        	EmojiTextLoader.logError();
        } else if (message.received) {
        	EmojiTextLoader.logError();
        } else if (message.localMsgId == 0) {
        	EmojiTextLoader.logError();
        } else if (message.msgId == 0) {
        	EmojiTextLoader.logError();
        } else if (!InputValidator.isValidCustomUserId(message.toUserName)) {
        	EmojiTextLoader.logError();
        } else {
            String idKey = message.localMsgId + "";
            String key = message.toUserName + "_" + message.msgId;
            sentMessages.put(key, message);
            messagesById.remove(idKey);
        }
    }

    private HashMap messagesById; 
    private HashMap sentMessages; 
    private HashMap receivedMessages;
    private HashMap unitMessages; 
    private long ownUid;


}
