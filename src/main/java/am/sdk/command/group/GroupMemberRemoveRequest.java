package am.sdk.command.group;

import app.im.command.ImCommand;
import app.net.Packet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Removes the user secondaryId from the team primaryId; a member may remove itself (quit).
 */
public final class GroupMemberRemoveRequest extends Packet
{
	public long primaryId;
	public long secondaryId;

	public GroupMemberRemoveRequest()
	{
		this.cmd = ImCommand.IM_CMD_TEAM_REMOVE_MEMBER.getCode();
	}

	@Override
	public final void buildJson() throws JSONException
	{
		this.json.put("teamid", this.primaryId);
		this.json.put("uid", this.secondaryId);
	}

	@Override
	public final void fillBody(JSONObject body)
	{
	}
}
