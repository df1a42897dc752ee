package app.team.sync;

import am.open.command.team.TeamIdListCommand;
import im.action.ImAction;
import im.user.LoginSession;

import java.util.ArrayList;

/**
 * 同步我们的群信息
 * 每个群的详细信息的获取使用：{@link TeamDetailTask}
 * @see TeamDetailTask
 */
public final class TeamSyncTask extends ImAction{

    /**
     * 根据服务器返回存储群信息
     */
    ArrayList teamIds = new ArrayList();

    /**
     * Holds the ids whose TeamDetailTask has started but not yet reported done; SyncDoneCallback
     * drains it, and step 2 refuses to start a new round while it is non-empty.
     */
    ArrayList pendingIds = new ArrayList();

    public TeamSyncTask() {
        stepCount = 2;
    }

    @Override
    public final void runStep(int step) {

        // Step 1 requests the id list; the list callback calls nextStep(), which re-enters here as
        // step 2 to fan out one detail task per team.
        switch (step) {
            case 1:
                TeamIdListCommand teamIdListCommand = new TeamIdListCommand();
                teamIdListCommand.failureListener = new TeamIdFailCallback(this);
                teamIdListCommand.recvListener = new TeamIdListCallback(this);
                teamIdListCommand.uid = LoginSession.getInstance().getUserId();
                teamIdListCommand.enqueue();
                break;
            case 2:
                // An empty id list after the request gives no detail work, so it falls back to
                // nextStep() and is bounded by stepCount = 2.
                if (teamIds.size() == 0) {
                    nextStep();
                    break;
                }

                if (pendingIds.size() != 0) {
                    failWithImError();
                    break;
                }

                // Fill pendingIds before starting any detail task, so a task that finishes at once
                // finds its id here and is not treated as unexpected.
                pendingIds.addAll(teamIds);

                for (Object teamId : teamIds)
                {
                    TeamDetailTask teamDetailTask = new TeamDetailTask();
                    teamDetailTask.failListener = new SyncFailCallback(this);
                    teamDetailTask.doneEndListener = new SyncDoneCallback(this, teamDetailTask);
                    teamDetailTask.teamId = (Long) teamId;
                    teamDetailTask.start();
                }
                break;
        }
    }


    @Override
    public final void execute() {
        // Clears both lists so a rerun of the same task never mixes ids left over from an earlier
        // attempt.
        teamIds.clear();
        pendingIds.clear();
        if (!LoginSession.getInstance().isLoggedIn()) {
            failWithImError();
        }
        else if (LoginSession.getInstance().getUserId() == 0L) {
            failWithImError();
        }
    }

    @Override
    public final void onFinish() {
        // Stores the team id list through setFriendIds, handing over this task's own list as it
        // stands.
        LoginSession.getInstance().setFriendIds(teamIds);
    }
}
