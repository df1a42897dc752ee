/*
 * Requests the exinfo property of one user named by a custom id, in two steps. Step 1 resolves the
 * id to a numeric uid. Step 2 reads that uid from UserRegistry and enqueues a UserInfoRequest,
 * whose listeners then finish or fail the task.
 */
package im.action;

import app.user.UserRegistry;
import im.user.InputValidator;
import im.user.cmd.UserInfoRequest;

public final class ExtraInfoTask extends ImAction {

    public String targetId;

    private long targetUid;

    public ExtraInfoTask() {
        targetId = null;
        stepCount = 2;
    }

    @Override
    public final void runStep(int step) {
        switch (step){
            case 1:
                fetchUidByCid(targetId);
                break;
            case 2:
                targetUid = UserRegistry.getInstance().getIdByName(targetId);
                // A zero uid means step 1 did not resolve the id, so no request is sent.
                if(targetUid == 0){
                    failWithImError();
                    return;
                }

                UserInfoRequest cmd = new UserInfoRequest();
                cmd.addUid(targetUid);
                cmd.addProperty("exinfo");
                cmd.failureListener = new ExtraInfoFailedListener(this);
                cmd.recvListener = new ExtraInfoRecvListener(this);
                cmd.enqueue();
                break;
        }
    }

    @Override
    public final void execute() {
        if(InputValidator.isValidCustomUserId(targetId) == false){
            failWithImError();
        }
    }
}
