/*
 * Receives team chat pushes (code 35102) and runs each through a two-step ReceiveTask. Step 1
 * calls fetchCidIfNeeded with the sender id read in execute; step 2 parses and validates the body,
 * starts a TeamReceiptTask and dispatches through handleMessage. Dispatch either posts straight to
 * observers or first starts a TeamDetailTask or GroupMembersTask, so local team data is refreshed
 * before observers are told.
 */
package app.im.command.message;

import am.group.ops.GroupMembersTask;
import am.open.chat.emotion.EmojiTextLoader;
import app.chat.message.MsgCache;
import app.chat.message.TeamChatMsg;
import app.im.command.ImCommand;
import app.message.send.TeamReceiptTask;
import app.net.PushPacket;
import app.team.TeamInfo;
import app.team.TeamRegistry;
import app.team.sync.TeamDetailTask;
import app.util.NotificationCenter;
import im.action.ImAction;
import im.user.LoginSession;

import org.json.JSONObject;

/**
 * Incoming team message push: when logged in, the sender's name is fetched if unknown, the
 * message is parsed, acknowledged and posted to the group observers by its type.
 */
public final class TeamMessagePush extends PushPacket {

    public TeamMessagePush() {
        this.cmd = ImCommand.IM_PUSH_CMD_IM_TEAM_MSG.getCode();
    }

    @Override
    public final void fillBody(JSONObject body) {
        // When not logged in, the push is dropped and no receipt is sent.
        if (LoginSession.getInstance().isLoggedIn()) {
            ReceiveTask task = new ReceiveTask();
            task.payload = body;
            task.start();
        }
    }

    /**
     * Posts the message under its type's notification; info and member changes refresh the local
     * team record first, so the observers read the new state.
     */
    static void handleMessage(final TeamChatMsg message) {
        // The team is looked up once before the switch, but only the info-update branch reads it.
        final TeamInfo team = TeamRegistry.getInstance().getTeam(message.teamId);
        switch (message.msgType) {
            case Normal:
                NotificationCenter.getInstance().post("ReceiveTextFromGroup", message);
                return;
            case Custom:
                NotificationCenter.getInstance().post("ReceiveCustomMessageFromGroup", message);
                return;
            case IMSDKGroupInfoUpdate:
                // The old name and info are copied before the refresh, so the listener can compare
                // them with the same TeamInfo fields afterwards; each notification fires only if
                // its field differs.
                final String name = team.teamName;
                final String info = team.exInfo;
                TeamDetailTask refresh = new TeamDetailTask();
                refresh.teamId = message.teamId;
                refresh.doneEndListener = new ImAction.OnDoneEndListener() {
                    @Override
                    public void onActionDoneEnd() {
                        if (!name.equals(team.teamName))
                            NotificationCenter.getInstance().post("GroupNameUpdated", message);
                        if (!info.equals(team.exInfo))
                            NotificationCenter.getInstance().post("CustomGroupInfoUpdated", message);
                    }};
                refresh.start();
                return;
            case IMSDKGroupNewUser:
            case IMSDKGroupUserRemoved:
            case IMSDKGroupQuit:
                GroupMembersTask members = new GroupMembersTask();
                // The members task takes the team id as a hex string; team id 255, for example,
                // becomes "ff".
                members.groupCode = Long.toHexString(message.teamId);
                members.message = message;
                members.start();
                return;
            case IMSDKGroupDeleted:
                // The deleted group is removed from the session's list via removeFriend, keyed by
                // team id, before observers hear of it.
                LoginSession.getInstance().removeFriend(message.teamId);
                NotificationCenter.getInstance().post("GroupDeletedByUser", message);
                return;
            default:
                EmojiTextLoader.logError();
        }
    }

    /**
     * Step 1 makes sure the sender's name is known, step 2 parses and hands the message on.
     */
    static final class ReceiveTask extends ImAction {
        JSONObject payload;
        private long fromUid;

        @Override
        public final void execute() {
            // optLong yields 0 for a missing or non-numeric fromuid, so a null payload, an absent
            // sender and a sender of 0 all call failWithImError here.
            this.fromUid = (this.payload == null) ? 0 : this.payload.optLong("fromuid");
            if (this.fromUid == 0)
                failWithImError();
        }

        @Override
        public final void runStep(int step) {
            switch (step) {
                case 1:
                    fetchCidIfNeeded(this.fromUid);
                    return;
                case 2:
                    TeamChatMsg message = MsgCache.getInstance().parseMsg(this.payload);
                    // split parts (Unit) are not sent by this SDK and are not joined here
                    if (message == null || message.teamId == 0 || message.msgType == null
                            || message.msgType == TeamChatMsg.MsgType.Unit) {
                        failWithImError();
                        return;
                    }
                    // The receipt and finish come before dispatch, so every message that passes
                    // validation is acknowledged, even a type that handleMessage only logs.
                    TeamReceiptTask receipt = new TeamReceiptTask();
                    receipt.message = message;
                    receipt.fromUid = this.fromUid;
                    receipt.start();
                    finish();
                    handleMessage(message);
                    return;
                default:
                    return;
            }
        }
    }
}
