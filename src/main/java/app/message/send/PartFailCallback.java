/*
 * Ends the owning MultiPartSendTask with the error text of a failed chunk send. It makes no change
 * to any chunk.
 */
package app.message.send;

import im.action.ImAction;

final class PartFailCallback implements ImAction.OnFailedListener {
    private MultiPartSendTask owner;

    PartFailCallback(MultiPartSendTask multiPartSendTask) {
        this.owner = multiPartSendTask;
    }

    @Override
    public final void onActionFailed(String str) {
        this.owner.finishWithError(str);
    }
}
