package app.im.command.message;

import app.message.send.UserMessageParseTask;
import im.action.ImAction;

/**
 * Hands the message a push carried to the push once it has been parsed.
 */
final class UserMessagePushDoneListener implements ImAction.OnDoneEndListener {
    private final UserMessagePush owner;
    private final UserMessageParseTask task;

    UserMessagePushDoneListener(UserMessagePush owner, UserMessageParseTask task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void onActionDoneEnd() {
        // A task that produced no parsed message hands nothing on, so handleMessage never receives
        // null.
        if (task.message != null) {
            owner.handleMessage(task.message);
        }
    }
}
