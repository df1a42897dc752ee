package app.message.send;

import im.action.ImAction;

/**
 * When the joining task ends, copies its result into the owner and finishes it.
 */
final class SendDoneCallback implements ImAction.OnDoneEndListener {
    private UserMessageParseTask owner;
    private final UserSplitJoinTask task;

    SendDoneCallback(UserMessageParseTask parseTask, UserSplitJoinTask joinTask) {
        this.owner = parseTask;
        this.task = joinTask;
    }

    @Override
    public final void onActionDoneEnd() {
        // A null result means the parts are not complete yet, so message is left null.
        if (this.task.result != null) {
            this.owner.message = this.task.result;
        } else {
            this.owner.message = null;
        }
        this.owner.finish();
    }
}
