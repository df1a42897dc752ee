/*
 * Packet asking the server to delete the team groupId; it sends only the team id and reads nothing
 * from the reply body.
 */
package am.sdk.command.group;

import app.im.command.ImCommand;
import app.net.Packet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deletes a team; only its owner may.
 */
public final class GroupDismissRequest extends Packet
{
	public long groupId;

	public GroupDismissRequest()
	{
		this.cmd = ImCommand.IM_CMD_TEAM_DELETE.getCode();
	}

	@Override
	public final void buildJson() throws JSONException
	{
		this.json.put("teamid", this.groupId);
	}

	@Override
	public final void fillBody(JSONObject body)
	{
	}
}
