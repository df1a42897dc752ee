package am.group.ops;

import app.team.TeamInfo;
import app.team.TeamRegistry;

import org.json.JSONObject;

/**
 * Once the server has removed the member, the local member list drops it too, then the task goes
 * on to tell the others.
 */
final class RemoveMemberAckCallback extends TaskAckCallback
{
	private GroupUserChangeTask task;

	RemoveMemberAckCallback(GroupUserChangeTask task)
	{
		super(task);
		this.task = task;
	}

	@Override
	public final void onRecvEnd(JSONObject data)
	{
		// userId holds the group, groupId the member (see GroupUserChangeTask)
		TeamInfo team = TeamRegistry.getInstance().getTeam(this.task.userId);
		team.getMemberIds().remove((Long) this.task.groupId);
		team.save();
		super.onRecvEnd(data);
	}
}
