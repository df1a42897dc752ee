package am.group.ops;

import im.action.ImAction;
import im.user.LoginSession;

import org.json.JSONObject;

/**
 * Once the server has deleted the group (or taken the user out of it), the group leaves the
 * user's lists, then the task goes on.
 */
class DismissAckCallback extends TaskAckCallback
{
	private long groupId;

	DismissAckCallback(GroupDismissTask task)
	{
		this(task, task.groupId);
	}

	/**
	 * The id is passed apart from the task so QuitAckCallback can reuse this with a GroupQuitTask.
	 */
	DismissAckCallback(ImAction task, long groupId)
	{
		super(task);
		this.groupId = groupId;
	}

	@Override
	public final void onRecvEnd(JSONObject data)
	{
		// The group is removed before the task moves on, so the next step already sees it gone.
		LoginSession.getInstance().removeFriend(this.groupId);
		super.onRecvEnd(data);
	}
}
