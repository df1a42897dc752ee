/*
 * Maps a failed login, register or pure-login request to the outcome of the current LoginTask.
 */
package im.action;

import app.net.Packet;

import org.json.JSONObject;

final class LoginFailedListener implements Packet.FailureListener {

    private LoginTask task;

    LoginFailedListener(LoginTask task) {
        this.task = task;
    }

    @Override
    public final void onCommonFailed(Packet.ErrorCode errorCode, long resultCode, JSONObject errorDesc) {
        // Replies for a task that has ended, or that reset has replaced, are dropped.
        if (this.task.isFinished()) {
            return;
        }
        if (this.task != LoginTask.getInstance()) {
            return;
        }
        // Errors other than RecvError send the task back to step 1, which reconnects and resends;
        // only server replies end it with a message.
        if (errorCode != Packet.ErrorCode.RecvError) {
            this.task.goToStep(1);
            return;
        }
        if(resultCode == 100){
            this.task.finishWithError("Wrong Password");
        }else if(resultCode == 9){
            this.task.finishWithError("CustomUserID already exists");
        }else{
            this.task.finishWithError(errorDesc != null ? errorDesc.toString() : "Error code:" + resultCode);
        }
    }
}
