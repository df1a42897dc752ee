package app.team.sync;

/**
 * Ends the team detail task with the network status of the failed request.
 */
final class MembersFailCallback extends TeamInfoFailCallback {
    MembersFailCallback(TeamDetailTask task) {
        super(task);
    }
}
