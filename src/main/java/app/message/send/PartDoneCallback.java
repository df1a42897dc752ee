/*
 * Removes the chunk carried by one confirmed TeamMessageSendTask from its MultiPartSendTask's
 * pending list, and finishes the owner once no chunks remain.
 */
package app.message.send;

import im.action.ImAction;

final class PartDoneCallback implements ImAction.OnDoneEndListener {
    private MultiPartSendTask owner;
    private final TeamMessageSendTask task;

    PartDoneCallback(MultiPartSendTask multiPartSendTask, TeamMessageSendTask sendTask) {
        this.owner = multiPartSendTask;
        this.task = sendTask;
    }

    @Override
    public final void onActionDoneEnd() {
        this.owner.chunks.remove(this.task.message);
        if (this.owner.chunks.size() == 0) {
            this.owner.finish();
        }
    }
}
