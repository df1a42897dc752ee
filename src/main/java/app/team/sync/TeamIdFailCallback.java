package app.team.sync;

import app.net.Packet;

import org.json.JSONObject;

/**
 * Ends the team sync with the network status of the failed request.
 */
final class TeamIdFailCallback implements Packet.FailureListener {
    private final TeamSyncTask owner;

    TeamIdFailCallback(TeamSyncTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onCommonFailed(Packet.ErrorCode code, long errorCode, JSONObject json) {
        owner.onNetworkStatus(code);
    }
}
