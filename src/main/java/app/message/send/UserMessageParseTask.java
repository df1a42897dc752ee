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
 * UserSplitJoinTask to be joined.
 */
public final class UserMessageParseTask extends ImAction {
    /**
     * Must be null when the task starts. Step 2 fills it, and the join callbacks later overwrite
     * it with the joined message or null.
     */
    public ChatMessage message;
    private long fromUid;
    public JSONObject payload;

    /**
     * Runs in two steps.
     */
    public UserMessageParseTask() {
        this.stepCount = 2;
    }

    @Override
    public final void execute() {
        if (this.payload == null) {
            failWithImError();
        } else if (this.message != null) {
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
            // A uid of 0 counts as no sender, so the task fails before any step runs.
            if (this.fromUid == 0) {
                failWithImError();
            }
        }
    }

    @Override
    public final void runStep(int i) {
        switch (i) {
            case 1:
                // Step 1 makes sure the sender's custom id is known before step 2 checks the
                // parsed sender name.
                fetchCidIfNeeded(this.fromUid);
                return;
            case 2:
                this.message = MessageCache.getInstance().parseMessage(this.payload);
                // The sender name must pass the custom-id check, whatever the message type.
                if (!InputValidator.isValidCustomUserId(this.message.fromUserName)) {
                    failWithImError();
                    return;
                } else if (!(this.message instanceof SplitMessage)) {
                    // a unit carries the whole message's type, so it is told by its class
                    finish();
                    return;
                } else {
                    if (!(this.message instanceof SplitMessage)) {
                        failWithImError();
                    }
                    UserSplitJoinTask joinTask = new UserSplitJoinTask();
                    // The callbacks write the joined result, or null on failure, back into
                    // message.
                    joinTask.failListener = new SendFailCallback(this);
                    joinTask.doneEndListener = new SendDoneCallback(this, joinTask);
                    joinTask.request = (SplitMessage) this.message;
                    // The join task reuses the sender uid read in execute, so it does not parse
                    // the payload again.
                    joinTask.peerUid = this.fromUid;
                    joinTask.start();
                    return;
                }
            default:
                return;
        }
    }
}
