/*
 * Models one chat message, fills it from a server JSON record, and maps it to a storage location
 * for the PersistentData base class. The JSON constructor turns the numeric touid and fromuid into
 * user names through UserRegistry, and getFromUid and getToUid map those names back to ids. The
 * received flag decides which side is the peer: the sender for incoming messages, the recipient
 * for outgoing ones. isEnabled builds the sub directories and file names from the logged-in user
 * id, the peer name and msgId or localMsgId, and returns false when any of them is missing; load
 * refuses to run without a recipient name.
 */
package im.message.cache;

import app.util.Codec;
import app.util.PersistentData;
import im.user.LoginSession;
import app.user.UserRegistry;
import am.open.chat.emotion.EmojiTextLoader;
import am.open.data.recentcontacts.IMUserChatMessage;

import android.util.SparseArray;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage extends PersistentData {
/**
 * 消息类型.
 */
    @SuppressWarnings("rawtypes")
	public static enum MessageType {
        Normal(0),
        Unit(1), // 拆分消息单元
        Audio(2), // 语音消息
        Photo(3), // 照片消息
        System(4), // 系统通知消息
        Video(5), // 视频消息
        File(6), // 文件消息
 
        IMSDKFriendRequest(10), // 好友申请请求
        IMSDKAgreeToFriendRequest(11), // 同意好友申请请求
        IMSDKRejectToFriendRequest(12), // 拒绝好友申请请求
        IMSDKBlacklist(13), // 黑名单
 
        IMSDKGroupNoticeBeAdded(31), // 群通知：入群
        IMSDKGroupNoticeBeRemoved(32), // 群通知：被踢出群
 
        Custom(100); // 自定义消息


        private final int code;

        MessageType(int c) {
            code = c;
        }


        /**
         * Looks the code up in codeToType. A code with no constant, such as 7 or 20, logs an error
         * and returns null, and the constructors store that null as msgType.
         */
        public static MessageType fromCode(int c) {
            MessageType type = codeToType.get(c);
            if (type == null) {
                EmojiTextLoader.logError();
            }
            return type;
        }

        public final int getCode() {
            return code;
        }

        /**
         * Filled once in the static block below from values(). The codes are all distinct, so each
         * constant's code maps back to it and no entry is overwritten.
         */
        private static final SparseArray<MessageType> codeToType;

        static {
            codeToType = new SparseArray<MessageType>();
            for (MessageType t : values()) {
                codeToType.put(t.getCode(), t);
            }
        }

    }

    /**
     * Empty rather than null by default, so the length() checks in getFromUid and on the peer name
     * can run on an unfilled message.
     */
    public String fromUserName = "";


    public String toUserName = "";

 
    public String content = "";

    /**
     * 消息时间.
     */
    public long sendTime;

    /**
     * 消息id.
     */
    public long msgId; 

    /**
     * 消息类型.
     * 
     */
    public MessageType msgType = MessageType.Normal;

    /**
     * 消息标识.
     */
    public long localMsgId;

    /**
     * 消息状态.
     */
    public int state = 0;

    /**
     * True for incoming messages. It decides whether getPeerName gives the sender or the
     * recipient, and whether isEnabled names the file with R_ or S_.
     */
    public boolean received;

 
    /**
     * Points at the message whose IMUserChatMessage is being constructed. It is set and cleared
     * only in getUserChatMessage, right around that constructor call.
     */
    public static ChatMessage creatingMessage;

    public ChatMessage() {
        excludeField("mClientUserMsgID");
        excludeField("mUserChatMessage");
    }

    /**
     * 解析消息.
     * @param json 消息JSON数据
     */
    public ChatMessage(JSONObject json) {
        // this() runs first so that the excludeField calls also apply to parsed messages.
        this();   
        if (json == null) {
        	EmojiTextLoader.logError();
        } else {
            // Set before parsing, so a message built from JSON counts as received even when a key
            // is missing and parsing stops early.
            received = true;
            try {
                sendTime = json.getLong("sendtime");
                content = json.getString("msgcontent");
                msgId = json.getLong("msgid");
                msgType = MessageType.fromCode(json.getInt("msgtype"));
                long targetUserId = json.getLong("touid");
                // Names are resolved in order, recipient first and then sender. A zero id or an
                // empty recipient name stops the chain and leaves fromUserName empty.
                if (targetUserId == 0) {
                	EmojiTextLoader.logError();
                } else {
                    toUserName = UserRegistry.getInstance().getNameById(targetUserId);
                    if (toUserName.length() == 0) {
                    	EmojiTextLoader.logError();
                    } else {
                        long fromUserId = json.getLong("fromuid");
                        if (fromUserId == 0) {
                        	EmojiTextLoader.logError();
                        } else {
                            fromUserName = UserRegistry.getInstance().getNameById(fromUserId);
                        }
                    }
                }
            } catch (JSONException e) {
                // A missing or mistyped key ends parsing here. Fields read before it keep their
                // values, and the rest keep their defaults.
                e.printStackTrace();
                EmojiTextLoader.logError();
            }
        }
    }

  
    /**
     * Gives the peer's id using the same side choice as getPeerName, or 0 when no user is logged
     * in.
     */
    private long getPeerUid() {
        long uid = 0;
        if (LoginSession.getInstance().getUserId() == 0) {
        	EmojiTextLoader.logError();
        } else {
            uid = received ? getFromUid() : getToUid();
        }
        return uid;
    }
    
    @Override
    public boolean isEnabled() {
        // Unit parts are refused here; SplitMessage overrides this method so that its parts can be
        // stored.
        if (LoginSession.getInstance().getUserId() == 0) {
        	EmojiTextLoader.logError();
        } else if (msgType == MessageType.Unit) {
        	EmojiTextLoader.logError();
        } else {
            // Levels 0 and 1 are the same for every message of one user. The internal form uses
            // hex and the external form decimal, so user id 26 gives 1a and 26.
            setInternalSubDir("IUM", 0);
            setExternalSubDir("IMUserMsg", 0);
            setInternalSubDir(Long.toHexString(LoginSession.getInstance().getUserId()), 1);
            setExternalSubDir(LoginSession.getInstance().getUserId() + "", 1);
            String name = getPeerName();
            if (name.length() != 0) {
                // Level 2 is the peer: the Codec.md5HexOfString form of the name internally, and
                // the plain name externally.
                setInternalSubDir(Codec.md5HexOfString(name), 2);
                setExternalSubDir(name, 2);
                if (received) {
                    if (msgId == 0) {
                    	EmojiTextLoader.logError();
                    } else {
                        // A received message needs a server msgId, so msgId 255 gives R_ff
                        // internally and R_255 externally.
                        internalName = "R_" + Long.toHexString(msgId);
                        externalName = "R_" + msgId;
                        return true;
                    }
                } else {
                    if (msgId != 0) {
                        internalName = "S_" + Long.toHexString(msgId);
                        externalName = "S_" + msgId;
                    } else {
                        // A sent message without a server msgId falls back to localMsgId with no
                        // prefix, so localMsgId 255 gives ff and 255.
                        internalName = Long.toHexString(localMsgId);
                        externalName = localMsgId + "";
                    }
                    return true;
                }
            }
        }
        return false;
    }

   /**
    * Creates the IMUserChatMessage lazily, at most once, and only for Normal messages. For any
    * other type it logs and returns whatever is already held, which may be null.
    */
   public final IMUserChatMessage getUserChatMessage() {
        if (userChatMessage != null) {
            if (msgType != MessageType.Normal) {
                EmojiTextLoader.logError();
            }
        } else if (msgType != MessageType.Normal) {
            EmojiTextLoader.logError();
        } else {
            creatingMessage = this;
            userChatMessage = new IMUserChatMessage();
            creatingMessage = null;
        }
        return userChatMessage;
    }

   
    @Override
    public final boolean load() {   
        // When toUserName is null or empty, super.load() is skipped and false is returned,
        // whatever received says.
        return (toUserName == null) || (toUserName.length() == 0) ? false : super.load();
    }

 
    /**
     * Returns the other party's name: fromUserName when received, toUserName otherwise, or empty
     * when nobody is logged in.
     */
    public final String getPeerName() {
        String peerName = "";
        if (LoginSession.getInstance().getUserId() == 0) {
        	EmojiTextLoader.logError();
        } else {
            peerName = received ? fromUserName : toUserName;
        }
        return peerName;
    }

    /**
     * Maps the sender name back to an id through UserRegistry. An empty name logs an error and
     * gives 0.
     */
    public long getFromUid() {
        long uid = 0;
        if (fromUserName.length() == 0) {
        	EmojiTextLoader.logError();
        } else {
            uid = UserRegistry.getInstance().getIdByName(fromUserName);
        }
        return uid;
    }

   
    public final long getToUid() {
        long uid = 0;
        if (toUserName.length() == 0) {
        	EmojiTextLoader.logError();
        } else {
            uid = UserRegistry.getInstance().getIdByName(toUserName);
        }
        return uid;
    }

    /**
     * Held for getUserChatMessage, which fills it at most once per message.
     */
    private IMUserChatMessage userChatMessage;
}
