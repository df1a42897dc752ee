package am.open.data.relations;

import app.runtime.AppContext;
import app.net.Packet;
import app.util.NotificationCenter;
import am.sdk.im.command.relation.RelationType;
import am.sdk.im.command.RelationListCommand;
import am.sdk.action.blacklist.MoveToBlacklistAction;
import app.message.send.LongTextSendTask;
import app.user.UserRegistry;
import app.social.Blacklist;
import app.social.FriendList;
import im.user.LoginSession;
import im.user.InputValidator;
import im.message.cache.ChatMessage;
import im.action.ImAction;
import am.open.chat.emotion.EmojiTextLoader;
import am.open.data.IMMyself;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Friends list and blacklist of the current user.
 * Only after it's initialized {@link OnUsersRelationsEventListener#onInitialized()}, you can call its API.
 */
public final class IMMyselfUsersRelations {
    /**
     * Only one listener is held; each call to setOnUsersRelationsEventListener replaces the
     * previous one, and passing null stops all callbacks.
     */
    static OnUsersRelationsEventListener sListener;

    /**
     * Shared by every method in this class and written only on failure paths, so it holds the
     * message from the most recent failing call.
     */
    static String sLastError;

    /**
     * Called back on users relations events.
     */
    public interface OnUsersRelationsEventListener {

        /**
         * Users relations module is initialized, you could call its API.
         */
        public void onInitialized();

        /**
         * Called when receive addressee's friend request.
         * @param content the friend request text content
         * @param fromCustomUserId who send the request to me
         * @param sendTime the send time of the request
         */
        public void onReceiveFriendRequest(String content, String fromCustomUserId,
                                           long sendTime);

        /**
         * Called when receive addressee's agreement to friend request.
         * @param fromCustomUserId who send the request to me
         * @param sendTime the send time of the request
         */
        public void onReceiveAgreeToFriendRequest(String fromCustomUserId,
                                                            long sendTime);

        /**
         * Called when receive addressee's rejection to friend request.
         * @param content the rejection text content
         * @param fromCustomUserId who send the request to me
         * @param sendTime the send time of the request
         */
        public void onReceiveRejectToFriendRequest(String content, String fromCustomUserId,
                                                              long sendTime);
    }

    /**
     * Send a request to add the addressee into sender's friend list.
     *
     * @param content the friend request text content
     * @param addresseeCustomUserId who you want to send the request
     * @param timeoutSeconds the api request timeout.
     * @param listener whether the request is sent or not
     * @return the localMsgId for the sending request.
     */
    public static long sendFriendRequest(String content, final String addresseeCustomUserId,
                                         long timeoutSeconds,
                                         final IMMyself.OnActionListener listener) {
        // Whole seconds, so two requests made within the same second get the same localMsgId. The
        // value is returned even when a check fails and nothing is sent.
        final long timestamp = System.currentTimeMillis()/1000;
        // The checks run in a fixed order: initialization, then login, then input, then relation
        // state. Only the first failing check is reported.
        if (!LoginSession.getInstance().isRelationInited()) {
            sLastError = "IMMyselfUsersRelations Module Not Initialized Yet.";
            final String error = sLastError;
            if (listener != null) {
                // Failures are posted to the handler rather than delivered inline, so the listener
                // is never called before this method returns. The runnable delivers the message
                // taken when it is posted, so a later failing call made in between cannot change
                // it.
                AppContext.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(error);
                    }
                });
            }
        } else if (!LoginSession.getInstance().isLoggedIn()) {
            sLastError = "Counldn't send FriendRequest Before Login.";
            final String error = sLastError;
            if (listener != null) {
                AppContext.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(error);
                    }
                });
            }
        } else {
            // A null request text is sent as an empty string, so it must pass isValidTextShort in
            // that form.
            if (content == null) {
                content = "";
            }
            if (!InputValidator.isValidTextShort(content)){
                sLastError = InputValidator.getLastError();
                final String error = sLastError;
                if (listener != null) {
                    AppContext.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(error);
                        }
                    });
                }
            } else if (!InputValidator.isValidCustomUserId(addresseeCustomUserId)){
                sLastError = InputValidator.getLastError();
                final String error = sLastError;
                if (listener != null) {
                    AppContext.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(error);
                        }
                    });
                }
            } else if (addresseeCustomUserId.equals(IMMyself.getCustomUserID())) {
                sLastError = "Couldn't Send FriendRequest To Yourself.";
                final String error = sLastError;
                if (listener != null) {
                    AppContext.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(error);
                        }
                    });
                }
            } else if (IMMyselfUsersRelations.isMyFriend(addresseeCustomUserId)) {
                sLastError = "The User Is Already In Your FriendsList.";
                final String error = sLastError;
                if (listener != null) {
                    AppContext.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(error);
                        }
                    });
                }
            } else {
                LongTextSendTask command = new LongTextSendTask();
                // These listeners are called from the command itself, not through the handler, so
                // the thread they run on depends on LongTextSendTask.
                command.failListener = new ImAction.OnFailedListener() {
                    @Override
                    public void onActionFailed(String err) {
                        if (listener != null) {
                            listener.onFailure(err);
                        }
                    }
                };
                command.doneEndListener = new ImAction.OnDoneEndListener() {
                    @Override
                    public void onActionDoneEnd() {
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }
                };
                ChatMessage msg = new ChatMessage();
                msg.msgType = ChatMessage.MessageType.IMSDKFriendRequest;
                msg.toUserName = addresseeCustomUserId;
                msg.content = content;
                msg.fromUserName = IMMyself.getCustomUserID();
                // The same seconds value returned to the caller becomes the message id, which lets
                // the caller match the returned value to this request.
                msg.localMsgId = timestamp;
                command.message = msg;
                command.timeoutSeconds = timeoutSeconds;
                command.start();
            }
        }
        return timestamp;
    }

    /**
     * Agrees to a friend request from the addressee.
     *
     * @param addresseeCustomUserId who you want to send the request
     * @param timeoutSeconds the api request timeout.
     * @param listener whether the request is sent or not
     * @return  the localMsgId for the sending request.
     */
    public static long agreeToFriendRequest(final String addresseeCustomUserId,
                                            long timeoutSeconds,
                                            final IMMyself.OnActionListener listener) {
        // Whole seconds, returned whether or not anything is sent; calls made within the same
        // second share the value.
        final long timestamp = System.currentTimeMillis()/1000;
        // Unlike sendFriendRequest, this method does not check whether the user is already a
        // friend, so agreeing again is still sent.
        if (!LoginSession.getInstance().isRelationInited()) {
            sLastError = "IMMyselfUsersRelations Module Not Initialized Yet.";
            final String error = sLastError;
            if (listener != null) {
                // Posted so the failure callback arrives after this method returns. The message is
                // the one sLastError held when it was posted.
                AppContext.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(error);
                    }
                });
            }
        } else if (!LoginSession.getInstance().isLoggedIn()) {
            sLastError = "Counldn't send FriendRequest Before Login.";
            final String error = sLastError;
            if (listener != null) {
                AppContext.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(error);
                    }
                });
            }
        }  else if (!InputValidator.isValidCustomUserId(addresseeCustomUserId)){
            sLastError = InputValidator.getLastError();
            final String error = sLastError;
            if (listener != null) {
                AppContext.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(error);
                    }
                });
            }
        } else if (addresseeCustomUserId.equals(IMMyself.getCustomUserID())) {
            sLastError = "Couldn't Send AgreeToFriendRequest To Yourself.";
            final String error = sLastError;
            if (listener != null) {
                AppContext.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(error);
                    }
                });
            }
        } else {
            LongTextSendTask command = new LongTextSendTask();
            command.failListener = new ImAction.OnFailedListener() {
                @Override
                public void onActionFailed(String err) {
                    if (listener != null) {
                        listener.onFailure(err);
                    }
                }
            };
            command.doneEndListener = new ImAction.OnDoneEndListener() {
                @Override
                public void onActionDoneEnd() {
                    // The two are friends once the agreement is sent.
                    FriendList.getInstance().prependName(addresseeCustomUserId);
                    FriendList.getInstance().save();
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }
            };
            ChatMessage msg = new ChatMessage();
            msg.msgType = ChatMessage.MessageType.IMSDKAgreeToFriendRequest;
            msg.toUserName = addresseeCustomUserId;
            // An agreement carries no text; only the message type and the two user ids identify
            // it.
            msg.content = "";
            msg.fromUserName = IMMyself.getCustomUserID();
            msg.localMsgId = timestamp;
            command.message = msg;
            command.timeoutSeconds = timeoutSeconds;
            command.start();
        }
        return timestamp;
    }

    /**
     * Send a request to reject the sender.
     *
     * @param content the rejection text content
     * @param addresseeCustomUserId who you want to send the request
     * @param timeoutSeconds the api request timeout.
     * @param listener whether the request is sent or not
     * @return the localMsgId for the sending request.
     */
    public static long rejectToFriendRequest(String content, final String addresseeCustomUserId,
                                             long timeoutSeconds, final IMMyself.OnActionListener listener) {
        // Whole seconds, returned whether or not the rejection is sent.
        final long timestamp = System.currentTimeMillis()/1000;
        if (!LoginSession.getInstance().isRelationInited()) {
            sLastError = "IMMyselfUsersRelations Module Not Initialized Yet.";
            final String error = sLastError;
            if (listener != null) {
                AppContext.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(error);
                    }
                });
            }
        } else if (!LoginSession.getInstance().isLoggedIn()) {
            sLastError = "Counldn't send FriendRequest Before Login.";
            final String error = sLastError;
            if (listener != null) {
                AppContext.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(error);
                    }
                });
            }
        } else {
            // A null reason is sent as an empty string, so the empty string must pass
            // isValidReason.
            if (content == null) {
                content = "";
            }
            // The reason is checked with isValidReason rather than the short-text rule used for
            // friend requests.
            if (!InputValidator.isValidReason(content)) {
                sLastError = InputValidator.getLastError();
                final String error = sLastError;
                if (listener != null) {
                    AppContext.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(error);
                        }
                    });
                }
            } else if (!InputValidator.isValidCustomUserId(addresseeCustomUserId)) {
                sLastError = InputValidator.getLastError();
                final String error = sLastError;
                if (listener != null) {
                    AppContext.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(error);
                        }
                    });
                }
            } else if (addresseeCustomUserId.equals(IMMyself.getCustomUserID())) {
                sLastError = "Couldn't Send RejectToFriendRequest To Yourself.";
                final String error = sLastError;
                if (listener != null) {
                    AppContext.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(error);
                        }
                    });
                }
            } else {
                LongTextSendTask command = new LongTextSendTask();
                command.failListener = new ImAction.OnFailedListener() {
                    @Override
                    public void onActionFailed(String err) {
                        if (listener != null) {
                            listener.onFailure(err);
                        }
                    }
                };
                command.doneEndListener = new ImAction.OnDoneEndListener() {
                    @Override
                    public void onActionDoneEnd() {
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }
                };
                ChatMessage msg = new ChatMessage();
                msg.msgType = ChatMessage.MessageType.IMSDKRejectToFriendRequest;
                msg.toUserName = addresseeCustomUserId;
                msg.content = content;
                msg.fromUserName = IMMyself.getCustomUserID();
                msg.localMsgId = timestamp;
                command.message = msg;
                command.timeoutSeconds = timeoutSeconds;
                command.start();
            }
        }
        return timestamp;
    }

    /**
     * Blacks (also called Block) a user.
     *
     * @param addresseeCustomUserId user id
     * @param timeoutSeconds the api request timeout.
     * @param listener notified of the result
     * @return the current time in seconds.
     */
    public static long moveUserToBlacklist(final String addresseeCustomUserId, long timeoutSeconds, final IMMyself.OnActionListener listener) {
        // Whole seconds, returned whether or not the action starts; nothing here links it to the
        // action.
        final long timestamp = System.currentTimeMillis()/1000;
        if (!LoginSession.getInstance().isRelationInited()) {
            sLastError = "IMMyselfUsersRelations Module Not Initialized Yet.";
            final String error = sLastError;
            if (listener != null) {
                AppContext.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(error);
                    }
                });
            }
        } else if (!LoginSession.getInstance().isLoggedIn()) {
            sLastError = "Counldn't send FriendRequest Before Login.";
            final String error = sLastError;
            if (listener != null) {
                AppContext.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(error);
                    }
                });
            }
        } else if (!InputValidator.isValidCustomUserId(addresseeCustomUserId)) {
            sLastError = InputValidator.getLastError();
            final String error = sLastError;
            if (listener != null) {
                AppContext.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(error);
                    }
                });
            }
        } else {
            MoveToBlacklistAction action = new MoveToBlacklistAction();
            action.failListener = new ImAction.OnFailedListener() {
                @Override
                public void onActionFailed(String err) {
                    if (listener != null) {
                        listener.onFailure(err);
                    }
                }
            };
            action.doneEndListener = new ImAction.OnDoneEndListener() {
                @Override
                public void onActionDoneEnd() {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }
            };
            action.timeoutSeconds = timeoutSeconds;
            // The target is the custom user id as given by the caller, after validation.
            action.targetCustomUserId = addresseeCustomUserId;
            action.start();
        }
        return timestamp;
    }

    /**
     * Removes a user from blacklist.
     *
     * @param addresseeCustomUserId user id to remove from blacklist
     * @param timeoutSeconds the api request timeout.
     * @param listener notified of the result
     * @return the current time in seconds.
     */
    public static long removeUserFromBlacklist(final String addresseeCustomUserId, long timeoutSeconds, final IMMyself.OnActionListener listener) {
        // Whole seconds, returned whether or not the removal is queued.
        final long timestamp = System.currentTimeMillis()/1000;
        if (!LoginSession.getInstance().isRelationInited()) {
            sLastError = "IMMyselfUsersRelations Module Not Initialized Yet.";
            final String error = sLastError;
            if (listener != null) {
                AppContext.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(error);
                    }
                });
            }
        } else if (!LoginSession.getInstance().isLoggedIn()) {
            sLastError = "Counldn't send FriendRequest Before Login.";
            final String error = sLastError;
            if (listener != null) {
                AppContext.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(error);
                    }
                });
            }
        } else if (!InputValidator.isValidCustomUserId(addresseeCustomUserId)) {
            sLastError = InputValidator.getLastError();
            final String error = sLastError;
            if (listener != null) {
                AppContext.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(error);
                    }
                });
            }
        } else if (!IMMyselfUsersRelations.isMyBlacklistUser(addresseeCustomUserId)) {
            sLastError = "No In Blacklist.";
            final String error = sLastError;
            if (listener != null) {
                AppContext.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(error);
                    }
                });
            }
        } else {
            RelationListCommand command = new RelationListCommand();
            command.failureListener = new Packet.FailureListener() {
                @Override
                public void onCommonFailed(Packet.ErrorCode errorCode, long nErrCode, JSONObject failed) {
                    if (listener != null) {
                        String err = "";
                        if (errorCode == Packet.ErrorCode.RecvError) {
                            err = failed == null ? "Error Code: " + nErrCode : failed.toString();
                        } else {
                            err = "Network Error.";
                        }
                        listener.onFailure(err);
                    }
                }
            };
            // Any received result counts as success; the JSON body is not inspected.
            command.recvListener = new Packet.RecvListener() {
                @Override
                public void onRecvEnd(JSONObject result) {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }
            };
            command.relationType = RelationType.BlackList;
            command.uid = UserRegistry.getInstance().getIdByName(addresseeCustomUserId);
            // The timeout is set through setTimeout and the command is queued with enqueue, unlike
            // the send commands, which are started directly.
            command.setTimeout(timeoutSeconds);
            command.enqueue();
        }
        return timestamp;
    }

    /**
     * Removes a user from user's friends list.
     *
     * @param addresseeCustomUserId user id to remove from friends list
     * @param timeoutSeconds the api request timeout.
     * @param listener notified of the result
     * @return the current time in seconds.
     */
    public static long removeUserFromFriendsList(final String addresseeCustomUserId, long timeoutSeconds, final IMMyself.OnActionListener listener) {
        // Whole seconds, returned whether or not the removal is queued.
        final long timestamp = System.currentTimeMillis()/1000;
        if (!LoginSession.getInstance().isRelationInited()) {
            sLastError = "IMMyselfUsersRelations Module Not Initialized Yet.";
            final String error = sLastError;
            if (listener != null) {
                AppContext.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(error);
                    }
                });
            }
        } else if (!LoginSession.getInstance().isLoggedIn()) {
            sLastError = "Counldn't Remove User From FriendsList Before Login.";
            final String error = sLastError;
            if (listener != null) {
                AppContext.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(error);
                    }
                });
            }
        } else if (!InputValidator.isValidCustomUserId(addresseeCustomUserId)) {
            sLastError = InputValidator.getLastError();
            final String error = sLastError;
            if (listener != null) {
                AppContext.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(error);
                    }
                });
            }
        } else if (!IMMyselfUsersRelations.isMyFriend(addresseeCustomUserId)) {
            sLastError = "No In FriendsList.";
            final String error = sLastError;
            if (listener != null) {
                AppContext.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(error);
                    }
                });
            }
        } else {
            RelationListCommand command = new RelationListCommand();
            command.failureListener = new Packet.FailureListener() {
                @Override
                public void onCommonFailed(Packet.ErrorCode errorCode, long errCode, JSONObject failed) {
                    if (listener != null) {
                        String err = "";
                        // A RecvError passes on the server's JSON, or only the numeric code when
                        // none came back. Every other error kind is reported as "Network Error.".
                        if (errorCode == Packet.ErrorCode.RecvError) {
                            err = failed == null ? "Error Code: " + errCode : failed.toString();
                        } else {
                            err = "Network Error.";
                        }
                        listener.onFailure(err);
                    }
                }
            };
            command.recvListener = new Packet.RecvListener() {
                @Override
                public void onRecvEnd(JSONObject result) {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }
            };
            command.relationType = RelationType.Friends;
            command.uid = UserRegistry.getInstance().getIdByName(addresseeCustomUserId);
            command.setTimeout(timeoutSeconds);
            command.enqueue();
        }
        return timestamp;
    }

    /**
     * Gets the users that you black (blocked) list.
     * @return the blacklist, empty if not initialized.
     */
    public static ArrayList getBlackList() {
        // Before initialization a fresh empty list is returned, so callers cannot tell "not
        // initialized" from "no blocked users" without calling getLastError or isInitialized.
        if (!LoginSession.getInstance().isRelationInited()) {
            sLastError = "IMMyselfUsersRelations Module Not Initialized Yet.";
            return new ArrayList();
        }
        else {
            // Returns what Blacklist.getUsers gives.
            return Blacklist.getInstance().getUsers();
        }
    }

    /**
     * Gets your friends list.
     * @return the friends list, empty if not initialized.
     */
    public static ArrayList getFriendsList() {
        // Before initialization a fresh empty list is returned, which looks the same as an empty
        // friends list.
        if (!LoginSession.getInstance().isRelationInited()) {
            sLastError = "IMMyselfUsersRelations Module Not Initialized Yet.";
            return new ArrayList();
        }
        else {
            // Returns what FriendList.getUsers gives.
            return FriendList.getInstance().getUsers();
        }
    }

    /**
     * Gets the last error.
     * @return the last error
     */
    public static String getLastError() {
        return sLastError;
    }

    /**
     * Returns whether the users relations module is initialized.
     * @return true if initialized otherwise false.
     */
    public static boolean isInitialized() {
        return LoginSession.getInstance().isRelationInited();
    }

    /**
     * Gets whether the target is your black user.
     * @param customUserId the target to check relation
     * @return false if not your black (blocked) list or not initialized.  Notice: check by {@link #getLastError()}
     */
    public static boolean isMyBlacklistUser(String customUserId) {
        // False is returned in three cases: not initialized, invalid id, and not blocked. Only the
        // first two write sLastError.
        boolean ret = false;
        if (!LoginSession.getInstance().isRelationInited()) {
            sLastError = "IMMyselfUsersRelations Module Not Initialized Yet.";
            return false;
        } else if (!InputValidator.isValidCustomUserId(customUserId)) {
            sLastError = InputValidator.getLastError();
            return false;
        } else {
            ret = Blacklist.getInstance().contains(customUserId);
        }
        return ret;
    }

    /**
     * Gets whether the targeted customUserId is user's friend.
     * @param customUserId the target to check relation
     * @return false if not user's friend or not initialized. Notice: check by {@link #getLastError()}
     */
    public static boolean isMyFriend(String customUserId) {
        // False is returned in three cases: not initialized, invalid id, and not a friend. Only
        // the first two write sLastError, so that message is the only way to tell these cases
        // apart.
        boolean ret = false;
        if (!LoginSession.getInstance().isRelationInited()) {
            sLastError = "IMMyselfUsersRelations Module Not Initialized Yet.";
            return false;
        } else if (!InputValidator.isValidCustomUserId(customUserId)) {
            sLastError = InputValidator.getLastError();
            return false;
        } else {
            ret = FriendList.getInstance().contains(customUserId);
        }
        return ret;
    }

    /**
     * Sets the listener to callback.
     * @param listener callback
     */
    public static void setOnUsersRelationsEventListener(OnUsersRelationsEventListener listener) {
        sListener = listener;
    }

    static {
        // Subscriptions are made once, when the class is first loaded. Events posted before
        // anything in this class is touched are not delivered to sListener.
        NotificationCenter.getInstance().subscribe("UsersRelationsInitialzed", new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // sListener is read when each event arrives, so a listener set after subscription
                // still receives later events.
                if (sListener != null) {
                    sListener.onInitialized();
                }
            }
        });
        NotificationCenter.getInstance().subscribe("ReceiveFriendRequest", new Observer() {
            @Override
            public void update(Observable observable, final Object data) {
                // Only ChatMessage payloads are forwarded. Any other payload is logged and the
                // listener is not called.
                if (data instanceof ChatMessage) {
                    if (sListener != null) {
                        ChatMessage msg = (ChatMessage) data;
                        sListener.onReceiveFriendRequest(msg.content, msg.fromUserName, msg.sendTime);
                    }
                } else {
                    EmojiTextLoader.logError();
                }
            }
        });
        NotificationCenter.getInstance().subscribe("ReceiveAgreeToFriendRequest", new Observer() {
            @Override
            public void update(Observable observable, final Object data) {
                // Only ChatMessage payloads are forwarded. The content of an agreement is not
                // passed to the listener. The sender becomes a friend.
                if (data instanceof ChatMessage) {
                    FriendList.getInstance().prependName(((ChatMessage) data).fromUserName);
                    FriendList.getInstance().save();
                    if (sListener != null) {
                        ChatMessage msg = (ChatMessage) data;
                        sListener.onReceiveAgreeToFriendRequest(msg.fromUserName, msg.sendTime);
                    }
                } else {
                    EmojiTextLoader.logError();
                }
            }
        });
        NotificationCenter.getInstance().subscribe("ReceiveRejectToFriendRequest", new Observer() {
            @Override
            public void update(Observable observable, final Object data) {
                // Only ChatMessage payloads are forwarded. For a rejection, the content is the
                // reason text sent by the other user.
                if (data instanceof ChatMessage) {
                    if (sListener != null) {
                        ChatMessage msg = (ChatMessage) data;
                        sListener.onReceiveRejectToFriendRequest(msg.content, msg.fromUserName, msg.sendTime);
                    }
                } else {
                    EmojiTextLoader.logError();
                }
            }
        });
        // Starts as empty, so getLastError returns "" rather than null until the first failure.
        sLastError = "";
    }
}
