package am.im.command.team;

import app.im.command.ImCommand;
import app.net.Packet;
import app.team.TeamInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for a new team; the reply's "teamid" is read by the caller's listener, so the
 * local team record is left for the listener to fill.
 */
public final class CreateGroupRequest extends Packet
{
	public TeamInfo.TeamType teamType = TeamInfo.TeamType.Group;
	public String teamName = "";

	public CreateGroupRequest()
	{
		// The command code is fixed at construction; callers set only the type and name.
		this.cmd = ImCommand.IM_CMD_TEAM_CREATE.getCode();
	}

	@Override
	public final void buildJson() throws JSONException
	{
		this.json.put("teamtype", this.teamType.getValue());
		this.json.put("teamname", this.teamName);
	}

	/**
	 * Everything is sent through buildJson, so the body is left empty.
	 */
	@Override
	public final void fillBody(JSONObject body)
	{
	}
}
