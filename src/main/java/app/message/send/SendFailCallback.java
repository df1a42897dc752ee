package app.message.send;

import im.action.ImAction;

/**
 * Passes a child failure up to the JsonSendTask and clears any partial conversation first.
 */
final class SendFailCallback implements ImAction.OnFailedListener {
    private JsonSendTask owner;

    SendFailCallback(JsonSendTask jsonSendTask) {
        this.owner = jsonSendTask;
    }

    @Override
    public final void onActionFailed(String str) {
        // Clears conversation before failing so that callers never see a half-built message.
        this.owner.conversation = null;
        this.owner.finishWithError(str);
    }
}
