package app.team.sync;

import im.action.ImAction;

final class SyncDoneCallback implements ImAction.OnDoneEndListener {

    private final TeamDetailTask task;

    private TeamSyncTask owner;

    SyncDoneCallback(TeamSyncTask teamSyncTask, TeamDetailTask task)
    {
        owner = teamSyncTask;
        this.task = task;
    }

    @Override
    public final void onActionDoneEnd() {
        // An id that is not pending, such as a second done report for the same task, fails the
        // sync instead of being ignored.
        if (!owner.pendingIds.remove(task.teamId))
        {
            owner.failWithImError();
            return;
        }

        // The sync continues only after the last pending team is done; nextStep() moves it on past
        // step 2.
        if (owner.pendingIds.size() == 0)
        {
            owner.nextStep();
        }
    }
}
