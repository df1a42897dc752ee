package app.message.send;

import im.action.ImAction;

/**
 * Marks a failed chunk with state -1 and fails the whole long send.
 */
final class LongPartFailCallback implements ImAction.OnFailedListener {
    private LongTextSendTask owner;
    private final ResendTask task;

    LongPartFailCallback(LongTextSendTask longTextSendTask, ResendTask resendTask) {
        this.owner = longTextSendTask;
        this.task = resendTask;
    }

    @Override
    public final void onActionFailed(String str) {
        this.task.message.state = -1;
        this.owner.finishWithError(str);
    }
}
