package am.sdk.command.group;

import app.im.command.ImCommand;
import app.net.Packet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Removes the user userId from the team groupId; a member may remove itself (quit).
 */
public final class GroupMemberRemoveRequest extends Packet
{
	public long groupId;
	public long userId;

	public GroupMemberRemoveRequest()
	{
		this.cmd = ImCommand.IM_CMD_TEAM_REMOVE_MEMBER.getCode();
	}

	@Override
	public final void buildJson() throws JSONException
	{
		this.json.put("teamid", this.groupId);
		// Passing the current user's own uid makes this a quit. Any other uid removes that member.
		this.json.put("uid", this.userId);
	}

	@Override
	public final void fillBody(JSONObject body)
	{
	}
}
