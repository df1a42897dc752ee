package am.group.ops;

import app.team.TeamInfo;
import app.team.TeamRegistry;

import org.json.JSONObject;

/**
 * Once the server has added the member, the owner's local member list takes it too, then the
 * notice and the group message go out.
 */
final class InviteAckCallback extends TaskAckCallback
{
	private GroupUserChangeTask task;

	InviteAckCallback(GroupUserChangeTask task)
	{
		super(task);
		this.task = task;
	}

	@Override
	public final void onRecvEnd(JSONObject data)
	{
		TeamInfo team = TeamRegistry.getInstance().getTeam(this.task.groupId);
		// Checked first, so a repeated invite or a uid already in the list adds no duplicate.
		if (!team.getMemberIds().contains(this.task.memberUid))
			team.getMemberIds().add(this.task.memberUid);
		team.save();
		super.onRecvEnd(data);
	}
}
