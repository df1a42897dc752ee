package am.open.command.team;

import app.im.command.ImCommand;
import app.net.Packet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for one team's info; the reply's "teaminfolist" is read by the callback.
 */
public final class TeamInfoCommand extends Packet {
	private long teamId;

	public TeamInfoCommand() {
		this.cmd = ImCommand.IM_CMD_TEAM_GET_INFO.getCode();
	}

	public final void setTeamId(long teamId) {
		this.teamId = teamId;
	}

	@Override
	public final void buildJson() throws JSONException {
		json.put("teamidlist", new JSONArray().put(teamId));
	}

	@Override
	public final void fillBody(JSONObject body) {
	}
}
