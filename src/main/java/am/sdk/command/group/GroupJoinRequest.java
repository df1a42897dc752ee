/*
 * Packet adding the logged-in user to a team, with the same command as the invite request.
 */
package am.sdk.command.group;

import app.im.command.ImCommand;
import app.net.Packet;
import im.user.LoginSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the current user to a team.
 */
public final class GroupJoinRequest extends Packet
{
	private long groupId;

	public GroupJoinRequest()
	{
		this.cmd = ImCommand.IM_CMD_TEAM_ADD_MEMBER.getCode();
	}

	public final void setGroupId(long groupId)
	{
		this.groupId = groupId;
	}

	@Override
	public final void buildJson() throws JSONException
	{
		this.json.put("teamid", this.groupId);
		// The uid is read from the session when the JSON is built, not when the group id is set.
		this.json.put("uid", LoginSession.getInstance().getUserId());
	}

	@Override
	public final void fillBody(JSONObject body)
	{
	}
}
