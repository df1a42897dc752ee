/*
 * Runs the login as a singleton two-step action. execute validates the account and password and
 * sets the status to Logining; step 1 makes sure the socket is connected; step 2 sends the request
 * chosen by loginType; onFinish turns the reply into a session. The listeners compare their task
 * with getInstance(), so after reset() they ignore replies meant for the old object.
 * socketObserver links step 1 to step 2 and is removed before the request is sent. Success and
 * failure are broadcast through NotificationCenter as IMActionUserLogin_done and
 * IMActionUserLogin_failed.
 */
package im.action;

import app.im.command.ImCommandRouter;
import app.net.Packet;
import im.user.LoginSession;
import app.user.UserRegistry;
import app.util.NotificationCenter;
import am.open.chat.emotion.EmojiTextLoader;
import am.open.data.IMMyself;
import im.user.InputValidator;
import im.user.cmd.LoginRequest;
import im.user.cmd.PureLoginRequest;
import im.user.cmd.RegisterRequest;

import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginTask extends ImAction {

    /**
     * Selects the request in step 2: 0 and 1 send a PureLoginRequest with login false or true, and
     * 2 registers or logs in by uid depending on lastUserId.
     */
    public int loginType;
    /**
     * Zero means no earlier user id is known; it chooses RegisterRequest for loginType 2 and
     * forces a session reinit in onFinish.
     */
    public long lastUserId;
    public String account;
    public String password;
    public String appKey;

    /**
     * reset() replaces this object rather than clearing it, so listeners that hold the old object
     * can tell they are stale.
     */
    private volatile static LoginTask instance;
    /**
     * Filled by LoginRecvListener just before finish(); if it is still null when onFinish runs, no
     * reply was stored and the login fails.
     */
    JSONObject loginResult = null;

    private Observer socketObserver;

    private LoginTask() {
        stepCount = 2;
    }

    @Override
    public final void onFailed(String message) {
        // Any failure drops the login status back to None before the message is broadcast.
        LoginSession.getInstance().setLoginStatus(IMMyself.LoginStatus.None);
        NotificationCenter.getInstance().post(
                "IMActionUserLogin_failed",
                message);
    }

    @Override
    public final void execute() {
        if (InputValidator.isValidCustomUserId(account) == false) {
            failWithImError();
            return;
        }

        if (InputValidator.isValidPassword(password) == false) {
            failWithImError();
            return;
        }

        // onFinish checks for this Logining status later; a finish reached without it is logged
        // and ignored.
        LoginSession.getInstance().setLoginStatus(IMMyself.LoginStatus.Logining);
    }

    @Override
    public final void onInit() {

    }

    @Override
    public final void onFinish() {
        if(LoginSession.getInstance().getLoginStatus() != IMMyself.LoginStatus.Logining){
            EmojiTextLoader.logError();
            return;
        }
        // finish() has already marked the task finished; the errors below must still end it.
        finished = false;

        if(loginResult == null){
            failWithImError();
            return;
        }

        try {
            // getLong throws JSONException if uid or sid is missing or not numeric, and the catch
            // below turns that into a server error.
            long uid = loginResult.getLong("uid");
            long sid = loginResult.getLong("sid");

            if(uid == 0){
                failWithServerError();
                return;
            }
            if(sid == 0){
                failWithServerError();
                return;
            }

            // Only after both ids are known to be nonzero are they passed to the command router,
            // the account name bound to the uid and the registry saved.
            ImCommandRouter.getInstance().setUid(uid);
            ImCommandRouter.getInstance().setSid(sid);

            UserRegistry.getInstance().bindNameToId(account,uid);
            UserRegistry.getInstance().save();

        } catch (JSONException e) {
            e.printStackTrace();
            EmojiTextLoader.logError();
            EmojiTextLoader.logToFile(e.toString());
            finishWithError("IMSDK Server error");
            return;
        }

        // init user session.
        if (lastUserId == 0 || !IMMyself.getCustomUserID().equals(LoginSession.getInstance().getNickname())) {
            // The session is rebuilt when no previous user id is known or the custom id differs
            // from the session nickname; a rebuilt session must report a nonzero user id or the
            // login fails.
            LoginSession.getInstance();
            LoginSession.reinit();
            // the new session keeps the password this login used
            LoginSession.getInstance().setPassword(password);
            if(LoginSession.getInstance().getUserId() == 0){
                failWithImError();
                return;
            }
        }

        System.out.println("UID:" + LoginSession.getInstance().getUserId());

        // The task is marked finished again only once the session is ready, before the Logined
        // status and the done notification are published.
        finished = true;
        LoginSession.getInstance().setLoginStatus(IMMyself.LoginStatus.Logined);
        NotificationCenter.getInstance().postEmpty("IMActionUserLogin_done");


        // Groups, relations and custom user data are initialised only after the done notification
        // has been posted.
        LoginSession.getInstance().initGroups();
        LoginSession.getInstance().initRelations();
        LoginSession.getInstance().initCustomUser();


    }

    /**
     * Lazily creates the single task under the class lock; the read after the block relies on the
     * field being volatile.
     */
    public static LoginTask getInstance() {
        synchronized (LoginTask.class) {
            if (instance == null) {
                instance = new LoginTask();
            }
        }
        return instance;
    }

    /**
     * Creates a fresh task and unsubscribes the old task's socket observer, so a later
     * SOCKET_UPDATED no longer advances the discarded task.
     */
    public static void reset() {
        synchronized (LoginTask.class) {
            if(instance == null){
                instance = new LoginTask();
                return;
            }
            if (instance.socketObserver != null) {
                NotificationCenter.getInstance().unsubscribeAll(instance.socketObserver);
            }
            instance = new LoginTask();
        }
    }

    @Override
    public final void runStep(int step) {
        Packet cmd = null;
        switch (step) {
            case 1:
                // If the router is already connected with a session and no login is in progress,
                // step 1 is skipped and the request is sent at once.
                if (IMMyself.getLoginStatus() == IMMyself.LoginStatus.None
                        && ImCommandRouter.getInstance().isConnected()
                        && ImCommandRouter.getInstance().hasSession()) {
                    nextStep();
                    return;
                }

                // Only one socket observer is kept subscribed at a time, so each connect attempt
                // triggers a single nextStep.
                if (socketObserver != null) {
                    NotificationCenter.getInstance().unsubscribeAll(socketObserver);
                }
                socketObserver = new SocketObserver(this);
                NotificationCenter.getInstance().subscribe("SOCKET_UPDATED", socketObserver);
                // The step ends here; SocketObserver calls nextStep once SOCKET_UPDATED arrives
                // while the router is connected.
                ImCommandRouter.getInstance().connect();
                break;
            case 2:

                // Step 2 needs a live connection and the observer that step 1 subscribed; that
                // observer is unsubscribed first so later socket updates cannot call nextStep
                // again.
                if (!ImCommandRouter.getInstance().isConnected()) {
                    failWithImError();
                    return;
                }
                if (socketObserver == null) {
                    failWithImError();
                    return;
                }

                NotificationCenter.getInstance().unsubscribeAll(socketObserver);
                socketObserver = null;

                switch (loginType) {
                    case 0:
                        cmd = new PureLoginRequest();
                        ((PureLoginRequest) cmd).login = false;
                        ((PureLoginRequest) cmd).cid = this.account;
                        ((PureLoginRequest) cmd).password = this.password;
                        ((PureLoginRequest) cmd).appKey = this.appKey;
                        break;
                    case 1:
                        cmd = new PureLoginRequest();
                        ((PureLoginRequest) cmd).login = true;
                        ((PureLoginRequest) cmd).cid = this.account;
                        ((PureLoginRequest) cmd).password = this.password;
                        ((PureLoginRequest) cmd).appKey = this.appKey;
                        break;
                    case 2:

                        // With loginType 2 and no earlier user id a new account is registered;
                        // otherwise the known uid logs in with the password.
                        if (this.lastUserId == 0) {
                            cmd = new RegisterRequest();
                            ((RegisterRequest) cmd).cid = this.account;
                            ((RegisterRequest) cmd).password = this.password;
                            ((RegisterRequest) cmd).appKey = this.appKey;
                        }else{
                            cmd = new LoginRequest();
                            ((LoginRequest) cmd).uid = this.lastUserId;
                            ((LoginRequest) cmd).password = this.password;
                            ((LoginRequest) cmd).appKey = this.appKey;
                        }

                        break;
                }
                // Both listeners hold this task object, so their singleton check ignores replies
                // that arrive after reset().
                cmd.failureListener = new LoginFailedListener(this);
                cmd.recvListener = new LoginRecvListener(this);
                cmd.enqueue();
                break;
        }
    }
}
