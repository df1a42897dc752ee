/*
 * Handles a received team message that may be owed a receipt. execute checks that message is a
 * received one with a sender name, msgId, sendTime and teamId, and that fromUid is nonzero. The
 * single step looks up the user id for fromName. onFinish then enqueues a TeamMessageReceived
 * carrying the message's msgId and teamId, unless receiptSent is true.
 */
package app.message.send;

import im.action.ImAction;
import am.open.chat.emotion.EmojiTextLoader;
import app.im.command.message.TeamMessageReceived;
import im.user.InputValidator;
import app.chat.message.TeamChatMsg;

public final class TeamReceiptTask extends ImAction {
    /**
     * The creator sets this before start. It is read only in onFinish.
     */
    public boolean receiptSent;
    /**
     * Only execute checks this value; runStep works from message.fromName.
     */
    public long fromUid;
    public TeamChatMsg message;

    /**
     * Runs in one step.
     */
    public TeamReceiptTask() {
        this.stepCount = 1;
    }

    @Override
    public final void execute() {
        if (this.message == null) {
            // Each of these checks only logs through EmojiTextLoader.logError. Unlike the send
            // tasks, none of them calls failWithImError.
            EmojiTextLoader.logError();
        } else if (!this.message.received) {
            EmojiTextLoader.logError();
        } else if (!InputValidator.isValidCustomUserId(this.message.fromName)) {
            EmojiTextLoader.logError();
        } else if (this.message.msgId == 0) {
            EmojiTextLoader.logError();
        } else if (this.message.sendTime == 0) {
            EmojiTextLoader.logError();
        } else if (this.message.teamId == 0) {
            EmojiTextLoader.logError();
        } else if (this.fromUid == 0) {
            EmojiTextLoader.logError();
        }
    }

    @Override
    public final void runStep(int i) {
        switch (i) {
            case 1:
                fetchUidByCid(this.message.fromName);
                return;
            default:
                return;
        }
    }

    @Override
    public final void onFinish() {
        // A receipt is dispatched only when receiptSent is false. TeamSplitJoinTask sets it to true,
        // so a message it rebuilt sends no team receipt from here.
        if (!this.receiptSent) {
            TeamMessageReceived teamMessageReceived = new TeamMessageReceived();
            teamMessageReceived.msgId = this.message.msgId;
            teamMessageReceived.teamId = this.message.teamId;
            teamMessageReceived.enqueue();
        }
    }
}
