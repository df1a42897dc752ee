/*
 * Stores a login reply on the task and finishes it, but only if that task is still the singleton
 * and not yet finished; onFinish then reads loginResult.
 */
package im.action;

import app.net.Packet;

import org.json.JSONObject;

final class LoginRecvListener implements Packet.RecvListener {

    private LoginTask task;

    LoginRecvListener(LoginTask task) {
        this.task = task;
    }

    @Override
    public final void onRecvEnd(JSONObject result) {
        if(task != LoginTask.getInstance()){
            return;
        }
        if(task.isFinished()){
            return;
        }
        task.loginResult = result;
        task.finish();
    }
}
