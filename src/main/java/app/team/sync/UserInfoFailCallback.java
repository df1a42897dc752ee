/*
 * Ties a TeamDetailTask to TaskFailCallback; all behaviour comes from the base.
 */
package app.team.sync;

import am.group.ops.TaskFailCallback;

final class UserInfoFailCallback extends TaskFailCallback {

    UserInfoFailCallback(TeamDetailTask task) {
        super(task);
    }
}
