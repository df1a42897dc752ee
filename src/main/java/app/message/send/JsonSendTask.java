package app.message.send;

import im.action.ImAction;
import im.user.InputValidator;
import im.message.cache.ChatMessage;
import im.message.cache.MessageCache;
import im.message.cache.SplitMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a JSON payload into a message. If the message is a split unit, it hands it to
 * ConversationSendTask to be joined.
 */
public final class JsonSendTask extends ImAction {
    public ChatMessage conversation;
    private long fromUid;
    public JSONObject payload;

    /**
     * Two attempts are allowed.
     */
    public JsonSendTask() {
        this.stepCount = 2;
    }

    @Override
    public final void execute() {
        if (this.payload == null) {
            failWithImError();
        } else if (this.conversation != null) {
            failWithImError();
        } else {
            try {
                // A missing or non-numeric "fromuid" throws, and the task fails.
                this.fromUid = this.payload.getLong("fromuid");
            } catch (JSONException e) {
                e.printStackTrace();
                failWithImError();
                return;
            }
            if (this.fromUid == 0) {
                failWithImError();
            }
        }
    }

    @Override
    public final void runStep(int i) {
        switch (i) {
            case 1:
                fetchCidIfNeeded(this.fromUid);
                return;
            case 2:
                this.conversation = MessageCache.getInstance().parseMessage(this.payload);
                if (!InputValidator.isValidCustomUserId(this.conversation.fromUserName)) {
                    failWithImError();
                    return;
                } else if (!(this.conversation instanceof SplitMessage)) {
                    // a unit carries the whole message's type, so it is told by its class
                    finish();
                    return;
                } else {
                    if (!(this.conversation instanceof SplitMessage)) {
                        failWithImError();
                    }
                    ConversationSendTask conversationSendTask = new ConversationSendTask();
                    // The callbacks write the joined result, or null on failure, back into
                    // conversation.
                    conversationSendTask.failListener = new SendFailCallback(this);
                    conversationSendTask.doneEndListener = new SendDoneCallback(this, conversationSendTask);
                    conversationSendTask.request = (SplitMessage) this.conversation;
                    conversationSendTask.peerUid = this.fromUid;
                    conversationSendTask.start();
                    return;
                }
            default:
                return;
        }
    }
}
