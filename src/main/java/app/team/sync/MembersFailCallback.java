/*
 * Ties a TeamDetailTask to TaskFailCallback, adding no behaviour of its own.
 */
package app.team.sync;

import am.group.ops.TaskFailCallback;

final class MembersFailCallback extends TaskFailCallback {

    MembersFailCallback(TeamDetailTask task) {
        super(task);
    }
}
