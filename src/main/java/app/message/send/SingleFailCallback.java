/*
 * Ends the owning MultiPartSendTask with the error text reported by its single unsplit team send.
 */
package app.message.send;

import im.action.ImAction;

final class SingleFailCallback implements ImAction.OnFailedListener {
    private MultiPartSendTask owner;

    SingleFailCallback(MultiPartSendTask multiPartSendTask) {
        this.owner = multiPartSendTask;
    }

    @Override
    public final void onActionFailed(String str) {
        this.owner.finishWithError(str);
    }
}
