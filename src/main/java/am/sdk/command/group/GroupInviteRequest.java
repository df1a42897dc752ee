/*
 * Packet adding the user userId to the team groupId; both ids must be set before buildJson runs,
 * as unset fields go out as 0.
 */
package am.sdk.command.group;

import app.im.command.ImCommand;
import app.net.Packet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the user userId to the team groupId (by its owner).
 */
public final class GroupInviteRequest extends Packet
{
	public long userId;
	public long groupId;

	public GroupInviteRequest()
	{
		this.cmd = ImCommand.IM_CMD_TEAM_ADD_MEMBER.getCode();
	}

	@Override
	public final void buildJson() throws JSONException
	{
		this.json.put("teamid", this.groupId);
		this.json.put("uid", this.userId);
	}

	@Override
	public final void fillBody(JSONObject body)
	{
	}
}
