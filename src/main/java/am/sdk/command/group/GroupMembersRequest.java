package am.sdk.command.group;

import app.im.command.ImCommand;
import app.net.Packet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for a team's member uids; the reply's "members" array is read by the listener.
 */
public final class GroupMembersRequest extends Packet
{
	public long groupId;

	public GroupMembersRequest()
	{
		this.cmd = ImCommand.IM_CMD_TEAM_GET_MEMBERS.getCode();
	}

	@Override
	public final void buildJson() throws JSONException
	{
		// Same command and body as TeamMembersCommand, e.g. {"teamid":255}.
		this.json.put("teamid", this.groupId);
	}

	@Override
	public final void fillBody(JSONObject body)
	{
	}
}
