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
		TeamInfo team = TeamRegistry.getInstance().getTeam(this.task.groupId);
		// The boxed Long removes the uid by value; a uid not in the list leaves the list
		// unchanged.
		team.getMemberIds().remove((Long) this.task.memberUid);
		team.save();
		super.onRecvEnd(data);
	}
}
