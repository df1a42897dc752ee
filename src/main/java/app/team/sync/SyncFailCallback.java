/*
 * Passes the error text of a failed team detail task to the owning sync task's finishWithError.
 */
package app.team.sync;

import im.action.ImAction;

final class SyncFailCallback implements ImAction.OnFailedListener {

    private TeamSyncTask owner;
    SyncFailCallback(TeamSyncTask task) {
        owner = task;
    }

    @Override
    public final void onActionFailed(String error) {
        owner.finishWithError(error);
    }
}
