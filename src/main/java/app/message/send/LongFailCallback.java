/*
 * Passes the error text of a single unsplit send to the owning LongTextSendTask, which then ends
 * with that error.
 */
package app.message.send;

import im.action.ImAction;

final class LongFailCallback implements ImAction.OnFailedListener {
    private LongTextSendTask owner;

    LongFailCallback(LongTextSendTask longTextSendTask) {
        this.owner = longTextSendTask;
    }

    @Override
    public final void onActionFailed(String str) {
        this.owner.finishWithError(str);
    }
}
