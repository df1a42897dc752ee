package am.sdk.command.group;

import app.im.command.ImCommand;
import app.net.Packet;
import app.util.Codec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets a team's name and/or notice; a null field is left out and stays as it is. The notice goes
 * base64-encoded as "exinfo", the name as plain text.
 */
public final class GroupInfoUpdateRequest extends Packet
{
	public long groupId;
	public String groupName;
	public String groupNotice;

	public GroupInfoUpdateRequest()
	{
		this.cmd = ImCommand.IM_CMD_TEAM_SET_INFO.getCode();
	}

	@Override
	public final void buildJson() throws JSONException
	{
		this.json.put("teamid", this.groupId);
		// With both fields null, the request carries only "teamid". An empty string is still sent,
		// unlike null.
		if (this.groupName != null)
			this.json.put("teamname", this.groupName);
		if (this.groupNotice != null)
			this.json.put("exinfo", Codec.base64Encode(this.groupNotice));
	}

	@Override
	public final void fillBody(JSONObject body)
	{
	}
}
