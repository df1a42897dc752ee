/*
 * When a chunk send fails, this marks that chunk with state -1 and ends the owning
 * LongTextSendTask with the error text. It does nothing to the other chunk sends.
 */
package app.message.send;

import im.action.ImAction;

final class LongPartFailCallback implements ImAction.OnFailedListener {
    private LongTextSendTask owner;
    private final UserMessageSendTask task;

    LongPartFailCallback(LongTextSendTask longTextSendTask, UserMessageSendTask sendTask) {
        this.owner = longTextSendTask;
        this.task = sendTask;
    }

    @Override
    public final void onActionFailed(String str) {
        this.task.message.state = -1;
        this.owner.finishWithError(str);
    }
}
