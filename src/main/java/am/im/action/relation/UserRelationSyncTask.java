/*
 * A three-step action in which each step sends one request, and that request's reply listener
 * calls nextStep. Steps 1 and 2 append uids into friendIds and blacklistIds. Step 3 looks up the
 * ids that have no name yet, or skips the request when there are none. execute clears both id
 * lists and resets the FriendList and Blacklist singletons before any step runs. onFinish then
 * writes the collected ids into them and saves them. All three requests share one failure
 * listener, which reports the error code through onNetworkStatus.
 */
package am.im.action.relation;

import am.sdk.im.command.RelationListCommand;
import am.sdk.im.command.relation.RelationType;
import app.im.command.ImCommand;
import app.net.Packet;
import app.social.Blacklist;
import app.social.FriendList;
import app.user.UserRegistry;
import im.action.ImAction;
import im.user.LoginSession;
import im.user.cmd.UserInfoRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the logged-in user's friends list (step 1) and blacklist (step 2) from the server, looks up
 * the custom user ids not known yet (step 3), and stores both lists under the user's uid.
 */
public final class UserRelationSyncTask extends ImAction {

    /**
     * Filled only by the step 1 reply; clearing it in execute keeps a rerun from doubling the ids.
     */
    private final ArrayList<Long> friendIds = new ArrayList<Long>();
    private final ArrayList<Long> blacklistIds = new ArrayList<Long>();

    public UserRelationSyncTask() {
        // Friends, then blacklist, then the name look-up.
        stepCount = 3;
    }

    @Override
    public final void execute() {
        friendIds.clear();
        blacklistIds.clear();
        // A uid of 0 is treated the same as being logged out.
        if (!LoginSession.getInstance().isLoggedIn() || LoginSession.getInstance().getUserId() == 0L) {
            failWithImError();
            return;
        }
        // The lists are bound to the user who has just logged in, with what was saved for them.
        FriendList.resetInstance();
        Blacklist.resetInstance();
    }

    @Override
    public final void runStep(int step) {
        // Any other step number does nothing.
        switch (step) {
            case 1:
                requestList(RelationType.Friends, friendIds);
                break;
            case 2:
                requestList(RelationType.BlackList, blacklistIds);
                break;
            case 3:
                UserInfoRequest request = new UserInfoRequest();
                boolean unknown = false;
                ArrayList<Long> ids = new ArrayList<Long>(friendIds);
                ids.addAll(blacklistIds);
                for (Long id : ids) {
                    // An id whose stored name is empty is added to the look-up.
                    if (UserRegistry.getInstance().getNameById(id).length() == 0) {
                        request.addUid(id);
                        unknown = true;
                    }
                }
                // When every name is already known, no request is sent and the task moves straight
                // on.
                if (!unknown) {
                    nextStep();
                    return;
                }
                // Only the cid property is requested for the unknown ids.
                request.addProperty("cid");
                request.failureListener = new FailureListener();
                request.recvListener = new Packet.RecvListener() {
                    @Override
                    public void onRecvEnd(JSONObject result) {
                        // The reply is not read here; it only lets the task move on.
                        nextStep();
                    }
                };
                request.enqueue();
                break;
        }
    }

    @Override
    public final void onFinish() {
        // The lists are written here, after all three steps, so a failed sync leaves them
        // unchanged.
        FriendList.getInstance().setIds(friendIds);
        FriendList.getInstance().save();
        Blacklist.getInstance().setIds(blacklistIds);
        Blacklist.getInstance().save();
    }

    private void requestList(RelationType type, final ArrayList<Long> ids) {
        // One command code serves both lists; relationType chooses which list the server returns.
        RelationListCommand command = new RelationListCommand(ImCommand.IM_CMD_TEAM_GET_MEMBER_FROM_WB);
        command.relationType = type;
        command.uid = LoginSession.getInstance().getUserId();
        command.failureListener = new FailureListener();
        command.recvListener = new Packet.RecvListener() {
            @Override
            public void onRecvEnd(JSONObject result) throws JSONException {
                // A reply without "uidlist" throws before nextStep, so the task does not advance.
                JSONArray uids = result.getJSONArray("uidlist");
                for (int i = 0; i < uids.length(); i++) {
                    ids.add(uids.getLong(i));
                }
                nextStep();
            }
        };
        command.enqueue();
    }

    private final class FailureListener implements Packet.FailureListener {
        @Override
        public void onCommonFailed(Packet.ErrorCode errorCode, long errorToken, JSONObject errorDesc) {
            // The same handling applies to all three requests of the task.
            onNetworkStatus(errorCode);
        }
    }
}
