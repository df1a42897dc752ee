/*
 * Sends one TeamChatMsg of at most 400 characters to a team in a single step. execute checks the
 * message. runStep(1) builds and enqueues a TeamMessageRequest whose listeners do one of two
 * things: TeamSendFailListener passes a network error code back, or TeamSendRecvListener stores
 * the server's msgid and sendtime on message and finishes the task.
 */
package app.message.send;

import im.action.ImAction;
import app.im.command.message.TeamMessageRequest;
import im.user.InputValidator;
import app.chat.message.TeamChatMsg;

public final class TeamMessageSendTask extends ImAction {
    public TeamChatMsg message;

    /**
     * Runs in one step.
     */
    public TeamMessageSendTask() {
        this.stepCount = 1;
    }

    @Override
    public final void execute() {
        if (this.message == null) {
            failWithImError();
        } else if (this.message.msgType == null) {
            failWithImError();
        } else if (!InputValidator.isValidTeamId(this.message.teamId)) {
            failWithImError();
        } else {
            // Null content becomes empty, so both the length check and the request see a string.
            if (this.message.content == null) {
                this.message.content = "";
            }
            if (this.message.content.length() > 400) {
                // This is the same 400 limit MultiPartSendTask splits at.
                failWithImError();
            } else if (this.message.clientSendTime == 0) {
                // MultiPartSendTask sets clientSendTime to startTime on each chunk, and a value of
                // 0 is refused here.
                failWithImError();
            }
        }
    }

    @Override
    public final void runStep(int i) {
        switch (i) {
            case 1:
                TeamMessageRequest teamMessageRequest = new TeamMessageRequest();
                teamMessageRequest.toTeamId = this.message.teamId;
                teamMessageRequest.content = this.message.content;
                teamMessageRequest.msgType = this.message.msgType;
                teamMessageRequest.failureListener = new TeamSendFailListener(this);
                teamMessageRequest.recvListener = new TeamSendRecvListener(this);
                // The step ends after enqueuing; only the reply listener finishes the task.
                teamMessageRequest.enqueue();
                return;
            default:
                return;
        }
    }
}
