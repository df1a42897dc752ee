package app.team.sync;

/**
 * Ends the team detail task with the network status of the failed request.
 */
final class UserInfoFailCallback extends TeamInfoFailCallback {
    UserInfoFailCallback(TeamDetailTask task) {
        super(task);
    }
}
