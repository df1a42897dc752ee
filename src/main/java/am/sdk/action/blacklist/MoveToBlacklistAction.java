package am.sdk.action.blacklist;

import am.sdk.im.command.RemoveRelationCommand;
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
 * Moves the user targetUid (a custom user id) to the blacklist: looks up its uid, asks the server
 * to add it to the blacklist, then puts it in the local blacklist and takes it out of the friends
 * list.
 */
public final class MoveToBlacklistAction extends ImAction {

    public String targetUid;

    public MoveToBlacklistAction() {
        stepCount = 2;
    }

    @Override
    public final void execute() {
        if (!LoginSession.getInstance().isLoggedIn() || !InputValidator.isValidCustomUserId(targetUid)) {
            failWithImError();
        }
    }

    @Override
    public final void runStep(int step) {
        switch (step) {
            case 1:
                fetchUidByCid(targetUid);
                break;
            case 2:
                long uid = UserRegistry.getInstance().getIdByName(targetUid);
                if (uid == 0) {
                    failWithImError();
                    return;
                }
                RemoveRelationCommand command = new RemoveRelationCommand(ImCommand.IM_CMD_TEAM_ADD_MEMBER_2_WB);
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
                        if (isFinished()) {
                            return;
                        }
                        Blacklist.getInstance().prependName(targetUid);
                        Blacklist.getInstance().save();
                        FriendList.getInstance().removeName(targetUid);
                        FriendList.getInstance().save();
                        finish();
                    }
                };
                command.enqueue();
                break;
        }
    }
}
