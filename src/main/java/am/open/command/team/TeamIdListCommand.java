package am.open.command.team;

import app.im.command.ImCommand;
import app.net.Packet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the ids of every team the user belongs to; the reply's "teamidlist" is read by the
 * callback.
 */
public final class TeamIdListCommand extends Packet {
	public long uid;

	public TeamIdListCommand() {
		this.cmd = ImCommand.IM_CMD_TEAM_GET_ALL.getCode();
	}

	@Override
	public final void buildJson() throws JSONException {
		json.put("uid", uid);
	}

	@Override
	public final void fillBody(JSONObject body) {
	}
}
