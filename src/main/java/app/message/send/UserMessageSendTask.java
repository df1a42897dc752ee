/*
 * Sends one ChatMessage to a user in two steps. execute validates the message. Step 1 resolves the
 * recipient name through fetchUidByCid, and step 2 reads the numeric id from UserRegistry and
 * enqueues a UserMessageRequest. That request's listeners do one of two things:
 * UserSendFailListener passes a network error code back, or UserSendRecvListener stores msgid and
 * sendtime on message and finishes the task.
 */
package app.message.send;

import im.action.ImAction;
import app.im.command.message.UserMessageRequest;
import im.user.InputValidator;
import im.message.cache.ChatMessage;
import app.user.UserRegistry;

public final class UserMessageSendTask extends ImAction {
    /**
     * When LongTextSendTask drives this task, message is one of its chunk objects, so the reply's
     * id and time land on that chunk.
     */
    public ChatMessage message;

    /**
     * Runs in two steps.
     */
    public UserMessageSendTask() {
        this.stepCount = 2;
    }

    @Override
    public final void execute() {
        if (this.message == null) {
            failWithImError();
        } else if (this.message.msgType == null) {
            failWithImError();
        } else if (!InputValidator.isValidCustomUserId(this.message.toUserName)) {
            failWithImError();
        } else {
            // Null content becomes empty, so the length check and the request see a string.
            if (this.message.content == null) {
                this.message.content = "";
            }
            // Text longer than 400 characters is rejected. LongTextSendTask splits longer text
            // into Unit parts before it reaches here; their wrapped content may be longer.
            if (this.message.msgType != ChatMessage.MessageType.Unit && this.message.content.length() > 400) {
                failWithImError();
            } else if (this.message.localMsgId == 0) {
                // LongTextSendTask's chunks carry startTime here, and a value of 0 is refused.
                failWithImError();
            }
        }
    }

    @Override
    public final void runStep(int i) {
        switch (i) {
            case 1:
                // This step makes sure the id for toUserName is available to the UserRegistry
                // lookup in step 2.
                fetchUidByCid(this.message.toUserName);
                return;
            case 2:
                long idByName = UserRegistry.getInstance().getIdByName(this.message.toUserName);
                // An id of 0 means the name was not resolved, so the send fails before any request
                // is built.
                if (idByName == 0) {
                    failWithImError();
                    return;
                }
                UserMessageRequest userMessageRequest = new UserMessageRequest();
                userMessageRequest.toUid = idByName;
                userMessageRequest.content = this.message.content;
                userMessageRequest.msgType = this.message.msgType;
                userMessageRequest.failureListener = new UserSendFailListener(this);
                userMessageRequest.recvListener = new UserSendRecvListener(this);
                // The step ends after enqueuing; UserSendRecvListener finishes the task.
                userMessageRequest.enqueue();
                return;
            default:
                return;
        }
    }
}
