/*
 * Handles one confirmed chunk send for a LongTextSendTask. It marks that chunk's state 0 and
 * removes the chunk from the owner's pending chunks list.
 */
package app.message.send;

import im.action.ImAction;

final class LongPartDoneCallback implements ImAction.OnDoneEndListener {
    private LongTextSendTask owner;
    private final UserMessageSendTask task;

    LongPartDoneCallback(LongTextSendTask longTextSendTask, UserMessageSendTask sendTask) {
        this.owner = longTextSendTask;
        this.task = sendTask;
    }

    @Override
    public final void onActionDoneEnd() {
        this.task.message.state = 0;
        this.owner.chunks.remove(this.task.message);
        // The owner finishes only after the last outstanding chunk has been removed.
        if (this.owner.chunks.size() == 0) {
            this.owner.finish();
        }
    }
}
