/*
 * Forwards the done event of a single unsplit send to the owning LongTextSendTask, which then
 * finishes.
 */
package app.message.send;

import im.action.ImAction;

final class LongDoneCallback implements ImAction.OnDoneEndListener {
    private LongTextSendTask owner;

    LongDoneCallback(LongTextSendTask longTextSendTask) {
        this.owner = longTextSendTask;
    }

    @Override
    public final void onActionDoneEnd() {
        this.owner.finish();
    }
}
