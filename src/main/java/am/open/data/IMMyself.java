/*
 * Static entry point for the current user's messaging session. init sets up storage, the command
 * connection and the saved session; login or register then drive LoginTask and report back through
 * a per-call listener and a global listener. Incoming texts, system texts, login conflicts and
 * socket changes arrive as NotificationCenter topics, which this class filters against the
 * session's login status and user id. After a successful action a socket observer is armed: on an
 * unexpected disconnect it switches the status to Relogining and loops relogin until it succeeds
 * or the status changes. Success and failure reports are delivered only on the main thread.
 */
package am.open.data;

import app.chat.ChatManager;
import app.net.Packet;
import app.util.FileUtils;
import app.util.NotificationCenter;
import app.runtime.AppContext;
import im.action.ImAction;
import im.action.LoginTask;
import app.message.send.LongTextSendTask;
import im.user.AppConfig;
import im.user.InputValidator;
import im.user.LoginSession;
import app.chat.history.HistoryRegistry;
import app.chat.history.RecentContacts;
import app.chat.history.UserChatHistory;
import im.message.cache.ChatMessage;
import im.message.cache.MessageCache;
import app.user.UserRegistry;
import app.im.command.ImCommandRouter;
import im.user.cmd.LoginRequest;
import am.open.chat.util.EmoticonLoader;
import am.open.chat.util.ImageStorage;
import am.open.chat.emotion.EmojiTextLoader;

import android.content.Context;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class IMMyself
{
    /**
     * Optional narrower listeners, any of which may be null; each event goes to the matching one
     * of these first and then to sListener.
     */
    static OnReceiveTextListener sOnReceiveTextListener;
    static OnConnectionChangedListener sOnConnectionChangedListener;
    static IMMyselfListener sListener;
    /**
     * Kept from init for the emoticon download that follows a successful action.
     */
    private static Context context;
    /**
     * Wall-clock milliseconds of the last accepted sendText; 0 means none yet, which skips the
     * throttle check.
     */
    private static long sLastSendTextTime = 0;
    /**
     * Only read back by getAutoRelogin; the relogin decision itself uses the session's ready flag
     * set in setAutoRelogin.
     */
    private static boolean sAutoRelogin;
    /**
     * Account name used by login and register; set by init and empty until then.
     */
    private static String sCustomUserID = "";

    /**
     * Registered once at class load, so these subscriptions exist before init, and nothing in this
     * class removes them.
     */
    static
    {
        NotificationCenter.getInstance().subscribe("IMReceiveText", new Observer()
        {
            @Override
            public void update(Observable observable, Object data)
            {
                // Only received ChatMessage payloads of type Normal pass; anything else is logged
                // and dropped.
                if (!(data instanceof ChatMessage))
                {
                    EmojiTextLoader.logError();
                    return;
                }
                ChatMessage whisperMsg = (ChatMessage) data;
                if (!whisperMsg.received)
                {
                    EmojiTextLoader.logError();
                    return;
                }
                if (whisperMsg.msgType != ChatMessage.MessageType.Normal)
                {
                    EmojiTextLoader.logError();
                    return;
                }

                // Messages arriving while not Logined are dropped without logging. When Logined, a
                // zero own id or a zero recipient is rejected, and only messages addressed to the
                // own id reach the listeners.
                if (getLoginStatus() == LoginStatus.Logined)
                {
                    if (LoginSession.getInstance().getUserId() == 0)
                    {
                        EmojiTextLoader.logError();
                        return;
                    }
                    if (whisperMsg.getToUid() == 0)
                    {
                        EmojiTextLoader.logError();
                        return;
                    }
                    if (whisperMsg.getToUid() == LoginSession.getInstance().getUserId())
                    {
                        if (sOnReceiveTextListener != null)
                        {
                            System.out.println("onReceiveText");
                            sOnReceiveTextListener.onReceiveText(whisperMsg.content, whisperMsg.fromUserName, whisperMsg.sendTime);
                        }
                        if (sListener != null)
                        {
                            System.out.println("sListener onReceiveText");
                            sListener.onReceiveText(whisperMsg.content, whisperMsg.fromUserName, whisperMsg.sendTime);
                        }
                    }
                    else
                    {
                        System.out.println("userMsg.getToUID():" + whisperMsg.getToUid());
                        System.out.println("IMPrivateMyself.getInstance().getUID():" + LoginSession.getInstance().getUserId());
                        EmojiTextLoader.logError();
                    }
                }
            }
        });
        NotificationCenter.getInstance().subscribe("IMReceiveSystemText", new Observer()
        {
            @Override
            public void update(Observable observable, Object data)
            {
                // System texts have no recipient check: any IMSystemMessage that arrives while
                // Logined with a nonzero own id is delivered to both listeners.
                if (!(data instanceof IMSystemMessage))
                {
                    EmojiTextLoader.logError();
                    return;
                }
                IMSystemMessage sysMsg = (IMSystemMessage) data;
                if (getLoginStatus() == LoginStatus.Logined)
                {
                    if (LoginSession.getInstance().getUserId() == 0)
                    {
                        EmojiTextLoader.logError();
                        return;
                    }
                    if (sOnReceiveTextListener != null)
                    {
                        System.out.println("onReceiveText");
                        sOnReceiveTextListener.onReceiveSystemText(sysMsg.mContent, sysMsg.mServerSendTime);
                    }
                    if (sListener != null)
                    {
                        System.out.println("sListener onReceiveText");
                        sListener.onReceiveSystemText(sysMsg.mContent, sysMsg.mServerSendTime);
                    }
                }
            }
        });
        NotificationCenter.getInstance().subscribe("LoginConflict", new Observer()
        {
            @Override
            public void update(Observable observable, Object arg)
            {
                // Acts only while the session reports a login. The status goes to None before
                // disconnecting, so the queued relogin runnable and any in-flight relogin
                // response, which both require Relogining, do nothing; listeners get
                // conflict=true.
                if (LoginSession.getInstance().isLoggedIn())
                {
                    LoginSession.getInstance().setLoginStatus(LoginStatus.None);
                    ImCommandRouter.getInstance().disconnect();
                    if (IMMyself.sOnConnectionChangedListener != null)
                    {
                        IMMyself.sOnConnectionChangedListener.onDisconnected(true);
                    }
                    if (IMMyself.sListener != null)
                    {
                        IMMyself.sListener.onDisconnected(true);
                    }
                }
            }
        });
    }

    /**
     * Subscribed to SOCKET_UPDATED after each successful action and each successful relogin, and
     * removed by clearLoginCallbacks. It reacts only when the socket is down while the session is
     * logged in: with status Logined and the session ready flag set it starts the relogin loop,
     * otherwise it resets the status to None. Listeners hear onDisconnected(false) in both cases.
     */
    private static Observer sSocketUpdatedObserver = new Observer()
    {
        @Override
        public void update(Observable observable, Object data)
        {
            if (!ImCommandRouter.getInstance().isConnected() && LoginSession.getInstance().isLoggedIn())
            {
                if (isLogined() && LoginSession.getInstance().isReady())
                {
                    LoginSession.getInstance().setLoginStatus(LoginStatus.Relogining);
                    relogin();
                }
                else
                {
                    LoginSession.getInstance().setLoginStatus(LoginStatus.None);
                }
                if (sOnConnectionChangedListener != null)
                {
                    sOnConnectionChangedListener.onDisconnected(false);
                }
                if (sListener != null)
                {
                    sListener.onDisconnected(false);
                }
            }
        }
    };

    /**
     * Called before every login, register and relogin attempt. Cancelling the queued relogin and
     * dropping the socket observer keep a running relogin loop from competing with the new
     * attempt. Removing the two result topics drops observers from an earlier attempt, which hold
     * that attempt's listener and action name.
     */
    private static void clearLoginCallbacks()
    {
        AppContext.cancelTask(sReloginRunnable);
        NotificationCenter.getInstance().unsubscribeAll(sSocketUpdatedObserver);
        NotificationCenter.getInstance().removeTopic("IMActionUserLogin_done");
        NotificationCenter.getInstance().removeTopic("IMActionUserLogin_failed");
    }

    /**
     * Takes the message from InputValidator's last error, so it fits failures reported right after
     * a validator call.
     */
    protected static void commonActionFailure(final OnActionListener listener, final String actionName, long timestamp)
    {
        commonActionFailure(listener, actionName, timestamp, InputValidator.getLastError());
    }

    public static void commonActionFailure(final OnActionListener listener, final String actionName, long timestamp, final String errorMessage)
    {
        // Off the main thread the failure is logged and neither listener hears of it.
        if (!AppContext.isMainThread())
        {
            EmojiTextLoader.logError();
            return;
        }
        if (listener != null)
        {
            listener.onFailure(errorMessage);
        }
        if (sListener != null)
        {
            sListener.onActionFailure(actionName, errorMessage, timestamp);
        }
    }

    public static void commonActionSuccess(final OnActionListener listener, final String actionName, long timestamp)
    {
        if (!AppContext.isMainThread())
        {
            EmojiTextLoader.logError();
            return;
        }
        // Arms disconnect handling after any successful action, sendText included; the per-call
        // listener is told first, then the global one.
        NotificationCenter.getInstance().subscribe("SOCKET_UPDATED", sSocketUpdatedObserver);
        if (listener != null)
        {
            listener.onSuccess();
            // The emoticon download runs only when a per-call listener was passed, and uses the
            // context kept by init.
            EmoticonLoader.ensureGifsDownloaded(context);
        }
        if (sListener != null)
        {
            sListener.onActionSuccess(actionName, timestamp);
        }
    }

    public static String getAppKey()
    {
        return AppConfig.getInstance().label;
    }

    public static boolean getAutoRelogin()
    {
        return sAutoRelogin;
    }

    public static String getCustomUserID()
    {
        return sCustomUserID;
    }

    public static String getCustomUserInfo()
    {
        if (LoginSession.getInstance().customUserInfo.length() == 0)
        {
            return "";
        }
        else
        {
            return LoginSession.getInstance().customUserInfo;
        }
    }

    public static LoginStatus getLoginStatus()
    {
        return LoginSession.getInstance().getLoginStatus();
    }

    public static String getPassword()
    {
        return LoginSession.getInstance().getPassword();
    }

    /**
     * Returns false on a bad argument, with a null context recorded as InputValidator's last
     * error. The context is stored before the id and key checks, so a failed call still replaces
     * it. Platform setup, the host and address settings and the connect run only when AppContext
     * holds a different context, so a repeat init with the same context keeps the existing
     * connection.
     */
    public static boolean init(Context context, String customUserId, String appKey)
    {
        if (context == null)
        {
            InputValidator.setLastError("context couldn't be null");
            return false;
        }

        IMMyself.context = context;

        if (!InputValidator.isValidCustomUserId(customUserId)) return false;
        if (!InputValidator.isValidAppKey(appKey)) return false;

        if (AppContext.getContext() != context)
        {
            AppContext.init(context);
            // the emoticon download after a login stores its files through ImageStorage
            ImageStorage.setContext(context);
            AppContext.setSubDir("messaging.example");
            EmojiTextLoader.ensureDirectory(AppContext.getStorageDir());
            ChatManager.initialize();

            // 这里直接连接
            ImCommandRouter.getInstance().setHost("s.messaging.example");
            ImCommandRouter.getInstance().setAddress("203.0.113.10:18000");
            ImCommandRouter.getInstance().setImHost("chat.messaging.example");
            ImCommandRouter.getInstance().setImAddress("203.0.113.20:9100");
            ImCommandRouter.getInstance().connect();
        }

        // The app key is set in memory after loading; in this method it is written to disk only by
        // the first-run branch below.
        AppConfig.getInstance().load();
        AppConfig.getInstance().label = appKey;

        // first run: wipe the storage directory and reset the user registry
        if (AppConfig.getInstance().flag <= 0)
        {
            FileUtils.deleteParent(AppConfig.getInstance().getFilePath());
            UserRegistry.resetInstance();
            AppConfig.getInstance().flag = 1;
            AppConfig.getInstance().save();
        }
        sCustomUserID = customUserId;
        LoginSession.getInstance();
        LoginSession.reinit();
        LoginSession.getInstance().refresh();
        return true;
    }

    public static boolean isLogined()
    {
        return LoginSession.getInstance().getLoginStatus().equals(IMMyself.LoginStatus.Logined);
    }

    /**
     * Shorthand for login with auto-register, a timeout value of 0 and no per-call listener;
     * outcomes still reach sListener.
     */
    public static long login()
    {
        return login(false, 0, null);
    }

    /**
     * Returns the start time in whole seconds, which is also passed to every callback for this
     * attempt so a caller can match reports to calls; a call at 12,345,678 ms returns 12,345.
     * Validation failures are reported before returning, and the same timestamp is still returned.
     */
    public static long login(boolean onlyLogin, long timeoutSeconds, final OnActionListener listener)
    {
        long timestamp = System.currentTimeMillis() / 1000;

        final String actionName;
        if (onlyLogin)
        {
            actionName = "login";
        }
        else
        {
            actionName = "loginWithAutoRegister";
        }

        // Checks run in order: id, password, app key. The first two use the validator's own last
        // error, and the empty key gets a fixed message.
        if (!InputValidator.isValidCustomUserId(getCustomUserID()))
        {
            commonActionFailure(listener, actionName, timestamp);
        }
        else if (!InputValidator.isValidPassword(getPassword()))
        {
            commonActionFailure(listener, actionName, timestamp);
        }
        else if (getAppKey().length() == 0)
        {
            commonActionFailure(listener, actionName, timestamp, "appKey不能为空");
        }
        else
        {
            clearLoginCallbacks();
            // Both result observers hold listener, actionName and timestamp; the next
            // clearLoginCallbacks drops them.
            NotificationCenter.getInstance().subscribe("IMActionUserLogin_done", new Observer()
            {
                @Override
                public void update(Observable observable, Object arg)
                {
                    commonActionSuccess(listener, actionName, timestamp);
                }
            });
            NotificationCenter.getInstance().subscribe("IMActionUserLogin_failed", new Observer()
            {
                @Override
                public void update(Observable observable, Object arg)
                {
                    // A null result becomes an empty message; a non-String result is logged and no
                    // failure is reported.
                    Object errorMessage = arg == null ? "" : arg;
                    if (!(errorMessage instanceof String))
                    {
                        EmojiTextLoader.logError();
                        return;
                    }
                    commonActionFailure(listener, actionName, timestamp, (String) errorMessage);
                }
            });
            // The task singleton is reset so that no value from a previous attempt carries over;
            // the fields below are then set before start.
            LoginTask.reset();
            // Login type (LoginTask.runStep): 1 for login only, 0 for login with auto-register;
            // register uses 2.
            LoginTask.getInstance().loginType = onlyLogin ? 1 : 0;
            LoginTask.getInstance().timeoutSeconds = timeoutSeconds;
            LoginTask.getInstance().lastUserId = LoginSession.getInstance().getUserId();
            LoginTask.getInstance().account = getCustomUserID();
            LoginTask.getInstance().appKey = AppConfig.getInstance().label;
            LoginTask.getInstance().password = LoginSession.getInstance().getPassword();
            LoginTask.getInstance().start();
        }
        return timestamp;
    }

    /**
     * Setting None first ends any relogin loop, since the runnable and the relogin response both
     * require Relogining.
     */
    public static void logout()
    {
        LoginSession.getInstance().setLoginStatus(LoginStatus.None);
        ImCommandRouter.getInstance().close();
    }

    /**
     * Follows login step for step, with the action name "register"; the returned seconds timestamp
     * identifies the attempt.
     */
    public static long register(long timeoutSeconds, final OnActionListener listener)
    {
        long timestamp = System.currentTimeMillis() / 1000;
        if (!InputValidator.isValidCustomUserId(getCustomUserID()))
        {
            commonActionFailure(listener, "register", timestamp);
        }
        else if (!InputValidator.isValidPassword(getPassword()))
        {
            commonActionFailure(listener, "register", timestamp);
        }
        else if (getAppKey().length() == 0)
        {
            commonActionFailure(listener, "register", timestamp, "appKey不能为空");
        }
        else
        {
            clearLoginCallbacks();
            NotificationCenter.getInstance().subscribe("IMActionUserLogin_done", new Observer()
            {
                @Override
                public void update(Observable observable, Object arg)
                {
                    commonActionSuccess(listener, "register", timestamp);
                }
            });
            NotificationCenter.getInstance().subscribe("IMActionUserLogin_failed", new Observer()
            {
                @Override
                public void update(Observable observable, Object arg)
                {
                    Object errorMessage = arg == null ? "" : arg;
                    if (!(errorMessage instanceof String))
                    {
                        EmojiTextLoader.logError();
                        return;
                    }
                    commonActionFailure(listener, "register", timestamp, (String) errorMessage);
                }
            });
            LoginTask.reset();
            // Same flow as login, with type 2 for registration.
            LoginTask.getInstance().loginType = 2;
            LoginTask.getInstance().timeoutSeconds = timeoutSeconds;
            LoginTask.getInstance().lastUserId = LoginSession.getInstance().getUserId();
            LoginTask.getInstance().account = getCustomUserID();
            LoginTask.getInstance().appKey = AppConfig.getInstance().label;
            LoginTask.getInstance().password = LoginSession.getInstance().getPassword();
            LoginTask.getInstance().start();
        }
        return timestamp;
    }

    /**
     * Defaults to a 10-second timeout and no per-call listener.
     */
    public static long sendText(final String content, String toUserName)
    {
        return sendText(content, toUserName, 10, null);
    }

    /**
     * Sends at most one text per 1000 ms.
     */
    public static long sendText(final String content, String toUserName, long timeoutSeconds, final OnActionListener listener)
    {
        // Whole seconds; used both as the returned action id and as the key passed to
        // MessageCache.getMessageById.
        final long timestamp = System.currentTimeMillis() / 1000;

        // The recipient, text and throttle checks each fail synchronously and return the timestamp
        // without touching history.
        if (!InputValidator.isValidCustomUserId(toUserName))
        {
            commonActionFailure(listener, "sendText", timestamp);
            return timestamp;
        }

        if (!InputValidator.isValidText(content))
        {
            commonActionFailure(listener, "sendText", timestamp);
            return timestamp;
        }
        else if (sLastSendTextTime != 0 && System.currentTimeMillis() - sLastSendTextTime < 1000)
        {
            commonActionFailure(listener, "sendText", timestamp);
            return timestamp;
        }
        // Updated only after the checks pass, so rejected calls do not extend the window. With the
        // last accepted send at 10,000 ms, a call at 10,600 (gap 600) fails and one at 11,000 (gap
        // 1000) goes through.
        sLastSendTextTime = System.currentTimeMillis();

        // The message is saved and added to the recipient's history under its local id before
        // sending, so it shows in the chat at once; observers of the history key and of recent
        // contacts are then notified.
        final ChatMessage message = MessageCache.getInstance().getMessageById(timestamp);
        message.toUserName = toUserName;
        message.content = content;
        message.msgType = ChatMessage.MessageType.Normal;
        message.save();

        final UserChatHistory history = HistoryRegistry.getInstance().getChatHistory(toUserName);
        history.addPlainKey(message.localMsgId);
        history.save();
        NotificationCenter.getInstance().postEmpty(history.getNotificationKey());
        RecentContacts.getInstance().refresh(toUserName);
        RecentContacts.getInstance().save();
        NotificationCenter.getInstance().postEmpty("IMMyRecentContactsDataChanged");

        LongTextSendTask task = new LongTextSendTask();
        task.message = message;
        task.timeoutSeconds = timeoutSeconds;
        task.startTime = timestamp;
        // On completion the success report comes first, then the message is saved again, now
        // possibly carrying the server id checked below.
        task.doneEndListener = new ImAction.OnDoneEndListener()
        {
            @Override
            public void onActionDoneEnd()
            {
                commonActionSuccess(listener, "sendText", timestamp);
                message.save();
                // A missing local id or server id is logged, and the history key stays unchanged.
                if (message.localMsgId == 0)
                {
                    EmojiTextLoader.logError();
                }
                else if (message.msgId == 0)
                {
                    EmojiTextLoader.logError();
                }
                else
                {
                    // replace the local key with the server-assigned "S_" key
                    // Scans from newest to oldest for the unprefixed local key. Keys with R_ or S_
                    // are skipped because they would fail Long.parseLong.
                    for (int i = history.msgKeys.size() - 1; i >= 0; i--)
                    {
                        // For keys ["R_5", "1700", "S_9"] with localMsgId 1700 and msgId 42, the
                        // scan stops at index 1 and the list becomes ["R_5", "S_42", "S_9"].
                        String key = history.msgKeys.get(i);
                        if (!key.startsWith("R_") && !key.startsWith("S_"))
                        {
                            if (Long.parseLong(key) == message.localMsgId)
                            {
                                history.msgKeys.remove(i);
                                history.msgKeys.add(i, "S_" + message.msgId);
                                history.save();
                                return;
                            }
                        }
                    }
                    // No matching local key was found, so the server key is inserted at index 0
                    // instead.
                    history.msgKeys.add(0, "S_" + message.msgId);
                    history.save();
                }
            }
        };
        task.failListener = new ImAction.OnFailedListener()
        {
            @Override
            public void onActionFailed(String errorMessage)
            {
                // this listener stands in for the task's onFailed, so it marks the message failed
                message.state = -1;
                // The -1 state is saved before the failure is reported; the entry stays in the
                // history.
                message.save();
                commonActionFailure(listener, "sendText", timestamp, errorMessage);
            }
        };
        task.start();
        return timestamp;
    }

    /**
     * The flag is always stored. The session's ready state, which the socket observer needs before
     * it will relogin, is updated and saved only when the stored session's nickname equals the
     * current custom user id.
     */
    public static void setAutoRelogin(boolean autoRelogin)
    {
        sAutoRelogin = autoRelogin;
        if (LoginSession.getInstance().getNickname().equals(sCustomUserID))
        {
            LoginSession.getInstance().setReady(autoRelogin);
            LoginSession.getInstance().save();
        }
    }

    public static void setListener(IMMyselfListener listener)
    {
        sListener = listener;
    }

    public static void setOnConnectionChangedListener(OnConnectionChangedListener listener)
    {
        sOnConnectionChangedListener = listener;
    }

    public static void setOnReceiveListener(OnReceiveTextListener listener)
    {
        sOnReceiveTextListener = listener;
    }

    public static boolean setPassword(String password)
    {
        // Any status other than None rejects the change, so Logining and Relogining are refused as
        // well as Logined.
        if (!LoginSession.getInstance().getLoginStatus().equals(LoginStatus.None))
        {
            // 已登录后不允许修改密码
            EmojiTextLoader.logError();
            return false;
        }
        if (!InputValidator.isValidPassword(password))
        {
            return false;
        }
        LoginSession.getInstance().setPassword(password);
        return true;
    }

    /**
     * Global listener that gets every event the narrower listeners get, plus the outcome of each
     * action keyed by action name and timestamp.
     */
    public static interface IMMyselfListener
    {
        void onActionSuccess(String action, long timestamp);

        void onActionFailure(String action, String errorMessage, long timestamp);

        void onReceiveText(String textContent, String fromUserName, long messageTime);

        void onReceiveSystemText(String textContent, long messageTime);

        /**
         * conflict is true for a LoginConflict notice and false for a dropped socket.
         */
        void onDisconnected(boolean conflict);

        void onAutoReloginSuccess();
    }

    /**
     * Per-call listener for login, register and sendText; it is told before the global listener.
     */
    public static interface OnActionListener
    {
        void onSuccess();

        void onFailure(String errorMessage);
    }

    public static interface OnActionResultListener
    {
        void onSuccess(Object result);

        void onFailure(String errorMessage);
    }

    public static interface OnConnectionChangedListener
    {
        void onAutoReloginSuccess();

        void onDisconnected(boolean conflict);
    }

    public static interface OnReceiveTextListener
    {
        void onReceiveText(String textContent, String fromUserName, long messageTime);

        void onReceiveSystemText(String textContent, long messageTime);
    }

    public static enum LoginStatus
    {
        /**
         * Logined is 11, not 3; getValue exposes these numbers.
         */
        None(0), Logining(1), Relogining(2), Logined(11);

        private final int value;

        private LoginStatus(int value)
        {
            this.value = value;
        }

        public final int getValue()
        {
            return value;
        }
    }

    /**
     * Checks the status when it runs, so a logout or conflict during the delay stops the chain.
     */
    static Runnable sReloginRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (getLoginStatus() == LoginStatus.Relogining)
            {
                relogin();
            }
        }
    };

    /**
     * Retries every 5 seconds while the status stays Relogining (every second while the link is
     * down); success sets Logined. A logout or conflict moves the status away from Relogining and
     * ends the loop.
     */
    static void relogin()
    {
        // Also removes the socket observer, so socket updates during the loop cannot start a
        // second relogin; it is subscribed again on success.
        clearLoginCallbacks();
        // While disconnected it only reconnects and schedules itself one second later, without
        // sending a request.
        if (!ImCommandRouter.getInstance().isConnected())
        {
            ImCommandRouter.getInstance().connect();
            AppContext.runDelayed(1, sReloginRunnable);
            return;
        }
        // Uses the user id and password held by the session rather than the account name, and the
        // app key from config.
        LoginRequest lrequest = new LoginRequest();
        lrequest.appKey = getAppKey();
        lrequest.uid = LoginSession.getInstance().getUserId();
        lrequest.password = LoginSession.getInstance().getPassword();
        lrequest.failureListener = new Packet.FailureListener()
        {
            @Override
            public void onCommonFailed(Packet.ErrorCode errorCode, long errorSubCode, JSONObject jsonObject)
            {
                // retry later while still relogining
                if (getLoginStatus() == LoginStatus.Relogining)
                {
                    AppContext.runDelayed(5, sReloginRunnable);
                }
            }
        };
        lrequest.recvListener = new Packet.RecvListener()
        {
            @Override
            public void onRecvEnd(JSONObject jsonObject) throws JSONException
            {
                // A response that arrives after a logout or conflict, when the status is no longer
                // Relogining, is ignored. A missing uid or sid throws JSONException before the
                // status changes.
                if (getLoginStatus() == LoginStatus.Relogining)
                {
                    ImCommandRouter.getInstance().setUid(jsonObject.getLong("uid"));
                    ImCommandRouter.getInstance().setSid(jsonObject.getLong("sid"));
                    LoginSession.getInstance().setLoginStatus(LoginStatus.Logined);
                    NotificationCenter.getInstance().subscribe("SOCKET_UPDATED", sSocketUpdatedObserver);
                    if (sOnConnectionChangedListener != null)
                    {
                        sOnConnectionChangedListener.onAutoReloginSuccess();
                    }
                    if (sListener != null)
                    {
                        sListener.onAutoReloginSuccess();
                    }
                }
            }
        };
        lrequest.enqueue();
    }
}
