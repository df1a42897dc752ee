package am.open.command.team;

import app.im.command.ImCommand;
import app.net.Packet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for a team's member uids; the reply's "members" is read by the callback.
 */
public final class TeamMembersCommand extends Packet {
	public long teamId;

	public TeamMembersCommand() {
		this.cmd = ImCommand.IM_CMD_TEAM_GET_MEMBERS.getCode();
	}

	@Override
	public final void buildJson() throws JSONException {
		json.put("teamid", teamId);
	}

	@Override
	public final void fillBody(JSONObject body) {
	}
}
