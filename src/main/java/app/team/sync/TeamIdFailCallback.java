/*
 * Ties a TeamSyncTask to TaskFailCallback; all behaviour comes from the base.
 */
package app.team.sync;

import am.group.ops.TaskFailCallback;

final class TeamIdFailCallback extends TaskFailCallback {

    TeamIdFailCallback(TeamSyncTask task) {
        super(task);
    }
}
