/*
 * Ties a TeamDetailTask to TaskFailCallback, adding no behaviour of its own.
 */
package app.team.sync;

import am.group.ops.TaskFailCallback;

final class TeamInfoFailCallback extends TaskFailCallback {

    TeamInfoFailCallback(TeamDetailTask task) {
        super(task);
    }
}
