package app.message.send;

import im.action.ImAction;

/**
 * Passes a child failure up to the UserMessageParseTask and clears any partial message first.
 */
final class SendFailCallback implements ImAction.OnFailedListener {
    private UserMessageParseTask owner;

    SendFailCallback(UserMessageParseTask parseTask) {
        this.owner = parseTask;
    }

    @Override
    public final void onActionFailed(String str) {
        // Clears message before failing so that callers never see a half-built message.
        this.owner.message = null;
        this.owner.finishWithError(str);
    }
}
