package app.im.command.message;

import app.message.send.JsonSendTask;
import im.action.ImAction;

/**
 * When the push's task has parsed (and, for split messages, joined) the message, hands it to the
 * push for delivery. A null conversation means the parts are not complete yet.
 */
final class UserMessagePushDoneListener implements ImAction.OnDoneEndListener {
    private UserMessagePush owner;
    private final JsonSendTask task;

    UserMessagePushDoneListener(UserMessagePush userMessagePush, JsonSendTask jsonSendTask) {
        this.owner = userMessagePush;
        this.task = jsonSendTask;
    }

    @Override
    public final void onActionDoneEnd() {
        if (this.task.conversation != null) {
            this.owner.handleMessage(this.task.conversation);
        }
    }
}
