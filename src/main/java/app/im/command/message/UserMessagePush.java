/*
 * Receives one-to-one user message pushes (code 35101). fillBody counts every push to raise a
 * periodic heartbeat notification and, while logged in, hands the body to a UserMessageParseTask
 * with its own fail and done listeners. handleMessage dispatches a parsed ChatMessage by type
 * through a lazily built ordinal table. Plain text is acknowledged, stored and announced; friend
 * notices are posted; group notices update membership; custom messages go to their own history.
 * Types without a case are ignored.
 */
package app.im.command.message;

import app.message.send.UserMessageParseTask;
import am.open.chat.emotion.EmojiTextLoader;
import app.im.command.ImCommand;
import im.user.LoginSession;
import app.chat.history.HistoryRegistry;
import app.chat.history.RecentContacts;
import app.chat.history.UserChatHistory;
import app.chat.history.UserCustomHistory;
import im.message.cache.ChatMessage;
import app.net.PushPacket;
import app.util.NotificationCenter;
import app.util.Codec;
import app.team.sync.TeamDetailTask;
import im.action.ImAction;
import im.user.InputValidator;

import am.open.data.IMMyself;

import org.json.JSONObject;

public final class UserMessagePush extends PushPacket {
    private static int[] ordinalMap;
    /**
     * Static, so it counts pushes across all instances, including pushes that arrive while logged
     * out.
     */
    private static int heartbeatCount = 0;

    public UserMessagePush() {
        this.cmd = ImCommand.IM_PUSH_CMD_IM_USER_MSG.getCode();
    }

    @Override
    public final void fillBody(JSONObject body) {
        heartbeatCount++;
        // Every fifth push posts "heartbeat": counts 5, 10 and 15 post, while 1 to 4 and 6 to 9 do
        // not.
        if (heartbeatCount % 5 == 0) {
            NotificationCenter.getInstance().postEmpty("heartbeat");
        }
        // When logged out, parsing is skipped, so no receipt is sent.
        if (LoginSession.getInstance().getLoginStatus() == IMMyself.LoginStatus.Logined) {
            UserMessageParseTask pushTask = new UserMessageParseTask();
            pushTask.failListener = new UserMessagePushFailListener(this);
            pushTask.doneEndListener = new UserMessagePushDoneListener(this, pushTask);
            pushTask.payload = body;
            pushTask.start();
        }
    }

    /**
     * Enqueues a UserMessageReceived receipt; a null message, a msgId of 0 or a sender uid of 0 is
     * logged instead, and nothing is sent.
     */
    private static void sendReceiveReport(ChatMessage chatMessage) {
        if (chatMessage == null) {
            EmojiTextLoader.logError();
        } else if (chatMessage.msgId == 0) {
            EmojiTextLoader.logError();
        } else if (chatMessage.getFromUid() == 0) {
            EmojiTextLoader.logError();
        } else {
            UserMessageReceived receivePacket = new UserMessageReceived();
            receivePacket.msgId = chatMessage.msgId;
            receivePacket.uid = chatMessage.getFromUid();
            receivePacket.enqueue();
        }
    }

    /**
     * Dispatches by the case number the table gives the message type: Normal maps to 1 and
     * IMSDKBlacklist to 11. Unit, Audio, Photo, System, Video and File map to 2 to 7, which have
     * no case, so they are ignored here with no receipt.
     */
    void handleMessage(ChatMessage chatMessage) {
        switch (buildOrdinalMap()[chatMessage.msgType.ordinal()]) {
            case 1:
                // The receipt goes out before the duplicate check, so a message already stored is
                // still acknowledged but not saved or announced twice.
                sendReceiveReport(chatMessage);
                if (!chatMessage.exists()) {
                    chatMessage.save();
                    // The sender's chat history records the new id and bumps lastMsgId; then its
                    // notification key and the recent-contacts list are refreshed before
                    // IMReceiveText is posted.
                    UserChatHistory history = HistoryRegistry.getInstance().getChatHistory(chatMessage.fromUserName);
                    history.addRecvKey(chatMessage.msgId);
                    history.lastMsgId++;
                    history.save();
                    NotificationCenter.getInstance().postEmpty(history.getNotificationKey());
                    RecentContacts.getInstance().refresh(chatMessage.fromUserName);
                    RecentContacts.getInstance().save();
                    NotificationCenter.getInstance().postEmpty("IMMyRecentContactsDataChanged");
                    NotificationCenter.getInstance().post("IMReceiveText", chatMessage);
                    return;
                }
                return;
            case 8:
            // A blacklist notice is posted under the same notification as a friend request.
            case 11:
                NotificationCenter.getInstance().post("ReceiveFriendRequest", chatMessage);
                return;
            case 9:
                NotificationCenter.getInstance().post("ReceiveAgreeToFriendRequest", chatMessage);
                return;
            case 10:
                NotificationCenter.getInstance().post("ReceiveRejectToFriendRequest", chatMessage);
                return;
            case 12:
                // The group (its hex id is the content) is fetched and put in the user's lists
                // before the observers hear of it.
                if (InputValidator.isValidGroupId(chatMessage.content)) {
                    // The content is the group id in hex, so "1a" gives team id 26; an invalid id
                    // posts nothing at all.
                    final long teamId = Codec.parseHexLong(chatMessage.content);
                    TeamDetailTask fetch = new TeamDetailTask();
                    fetch.teamId = teamId;
                    fetch.doneEndListener = new ImAction.OnDoneEndListener() {
                        @Override
                        public void onActionDoneEnd() {
                            LoginSession.getInstance().addFriend(teamId);
                            NotificationCenter.getInstance().post("AddedToGroup", chatMessage);
                        }};
                    fetch.start();
                }
                return;
            case 13:
                // Unlike being added, removal is announced even when the content is not a valid
                // group id; only the local list update is skipped.
                if (InputValidator.isValidGroupId(chatMessage.content))
                    LoginSession.getInstance().removeFriend(Codec.parseHexLong(chatMessage.content));
                NotificationCenter.getInstance().post("RemovedFromGroup", chatMessage);
                return;
            case 14:
                // Custom messages send no receipt.
                UserCustomHistory customHistory = HistoryRegistry.getInstance().getCustomHistory(chatMessage.fromUserName);
                // Each custom push is added to the sender's custom history, and lastMsgId is
                // bumped before observers are notified.
                customHistory.addRecvKey(chatMessage.msgId);
                customHistory.lastMsgId++;
                customHistory.save();
                NotificationCenter.getInstance().postEmpty(customHistory.getNotificationKey());
                NotificationCenter.getInstance().post("IMReceiveCustomMessage", chatMessage);
                return;
            default:
                return;
        }
    }
    
    // Switch table mapping message type ordinals to case labels
    static int[] buildOrdinalMap() {
		// Cached like the router's table: it is filled locally and stored once complete, and each
		// guarded assignment leaves a type missing at run time at 0, the ignored default.
		int[] table = ordinalMap;
		if (table == null) {
			table = new int[ChatMessage.MessageType.values().length];
			try {
				table[ChatMessage.MessageType.Audio.ordinal()] = 3;
			} catch (NoSuchFieldError e) {
			}
			try {
				table[ChatMessage.MessageType.Custom.ordinal()] = 14;
			} catch (NoSuchFieldError e2) {
			}
			try {
				table[ChatMessage.MessageType.File.ordinal()] = 7;
			} catch (NoSuchFieldError e3) {
			}
			try {
				table[ChatMessage.MessageType.IMSDKAgreeToFriendRequest.ordinal()] = 9;
			} catch (NoSuchFieldError e4) {
			}
			try {
				table[ChatMessage.MessageType.IMSDKBlacklist.ordinal()] = 11;
			} catch (NoSuchFieldError e5) {
			}
			try {
				table[ChatMessage.MessageType.IMSDKFriendRequest.ordinal()] = 8;
			} catch (NoSuchFieldError e6) {
			}
			try {
				table[ChatMessage.MessageType.IMSDKGroupNoticeBeAdded.ordinal()] = 12;
			} catch (NoSuchFieldError e7) {
			}
			try {
				table[ChatMessage.MessageType.IMSDKGroupNoticeBeRemoved.ordinal()] = 13;
			} catch (NoSuchFieldError e8) {
			}
			try {
				table[ChatMessage.MessageType.IMSDKRejectToFriendRequest.ordinal()] = 10;
			} catch (NoSuchFieldError e9) {
			}
			try {
				table[ChatMessage.MessageType.Normal.ordinal()] = 1;
			} catch (NoSuchFieldError e10) {
			}
			try {
				table[ChatMessage.MessageType.Photo.ordinal()] = 4;
			} catch (NoSuchFieldError e11) {
			}
			try {
				table[ChatMessage.MessageType.System.ordinal()] = 5;
			} catch (NoSuchFieldError e12) {
			}
			try {
				table[ChatMessage.MessageType.Unit.ordinal()] = 2;
			} catch (NoSuchFieldError e13) {
			}
			try {
				table[ChatMessage.MessageType.Video.ordinal()] = 6;
			} catch (NoSuchFieldError e14) {
			}
			ordinalMap = table;
		}
		return table;
	}
}
