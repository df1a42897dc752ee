package app.message.send;

import im.action.ImAction;

/**
 * Passes a child failure up to the UserMessageParseTask and clears any partial conversation first.
 */
final class SendFailCallback implements ImAction.OnFailedListener {
    private UserMessageParseTask owner;

    SendFailCallback(UserMessageParseTask parseTask) {
        this.owner = parseTask;
    }

    @Override
    public final void onActionFailed(String str) {
        // Clears conversation before failing so that callers never see a half-built message.
        this.owner.conversation = null;
        this.owner.finishWithError(str);
    }
}
