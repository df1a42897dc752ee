/*
 * Adds a user to the blacklist in two steps: step 1 resolves the custom user id to a uid, and step
 * 2 sends the add request and, on the reply, updates both local lists.
 */
package am.sdk.action.blacklist;

import am.sdk.im.command.RelationListCommand;
import am.sdk.im.command.relation.RelationType;
import app.im.command.ImCommand;
import app.net.Packet;
import app.social.Blacklist;
import app.social.FriendList;
import app.user.UserRegistry;
import im.action.ImAction;
import im.user.InputValidator;
import im.user.LoginSession;

import org.json.JSONObject;

/**
 * Moves the user targetCustomUserId to the blacklist: looks up its uid, asks the server
 * to add it to the blacklist, then puts it in the local blacklist and takes it out of the friends
 * list.
 */
public final class MoveToBlacklistAction extends ImAction {

    public String targetCustomUserId;

    /**
     * Tells the base action there are two steps, matching the cases of runStep.
     */
    public MoveToBlacklistAction() {
        stepCount = 2;
    }

    @Override
    public final void execute() {
        // Fails the action when nobody is logged in or the id is malformed; nothing else happens
        // here.
        if (!LoginSession.getInstance().isLoggedIn() || !InputValidator.isValidCustomUserId(targetCustomUserId)) {
            failWithImError();
        }
    }

    @Override
    public final void runStep(int step) {
        switch (step) {
            case 1:
                fetchUidByCid(targetCustomUserId);
                break;
            case 2:
                // Step 1 is expected to have put the uid in UserRegistry; 0 means the lookup found
                // none, so the action fails without sending.
                long uid = UserRegistry.getInstance().getIdByName(targetCustomUserId);
                if (uid == 0) {
                    failWithImError();
                    return;
                }
                // The add command, unlike the default delete command, leaves the local lists alone
                // in fillBody, so the reply listener below updates them itself.
                RelationListCommand command = new RelationListCommand(ImCommand.IM_CMD_TEAM_ADD_MEMBER_2_WB);
                command.relationType = RelationType.BlackList;
                command.uid = uid;
                command.failureListener = new Packet.FailureListener() {
                    @Override
                    public void onCommonFailed(Packet.ErrorCode errorCode, long errorToken, JSONObject errorDesc) {
                        onNetworkStatus(errorCode);
                    }
                };
                command.recvListener = new Packet.RecvListener() {
                    @Override
                    public void onRecvEnd(JSONObject result) {
                        // A reply arriving after the action has already ended is ignored.
                        if (isFinished()) {
                            return;
                        }
                        Blacklist.getInstance().prependName(targetCustomUserId);
                        Blacklist.getInstance().save();
                        FriendList.getInstance().removeName(targetCustomUserId);
                        FriendList.getInstance().save();
                        finish();
                    }
                };
                command.enqueue();
                break;
        }
    }
}
