package am.group.ops;

import app.team.TeamInfo;
import app.team.TeamRegistry;

import org.json.JSONObject;

/**
 * Once the server holds the new name and/or notice, the local team record takes them, then the
 * update message goes out.
 */
final class InfoUpdateAckCallback extends TaskAckCallback
{
	private GroupInfoUpdateTask task;

	InfoUpdateAckCallback(GroupInfoUpdateTask task)
	{
		super(task);
		this.task = task;
	}

	@Override
	public final void onRecvEnd(JSONObject data)
	{
		TeamInfo team = TeamRegistry.getInstance().getTeam(this.task.groupId);
		// A null name or notice was not part of the update, so the stored value is kept.
		if (this.task.groupName != null)
			team.teamName = this.task.groupName;
		if (this.task.groupNotice != null)
			team.exInfo = this.task.groupNotice;
		// Saved before the task moves on to send the update message.
		team.save();
		super.onRecvEnd(data);
	}
}
