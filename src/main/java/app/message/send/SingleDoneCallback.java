/*
 * Finishes the owning MultiPartSendTask when its single unsplit TeamMessageSendTask reports done.
 * No chunk list is involved.
 */
package app.message.send;

import im.action.ImAction;

final class SingleDoneCallback implements ImAction.OnDoneEndListener {
    private MultiPartSendTask owner;

    SingleDoneCallback(MultiPartSendTask multiPartSendTask) {
        this.owner = multiPartSendTask;
    }

    @Override
    public final void onActionDoneEnd() {
        this.owner.finish();
    }
}
