package am.group.ops;

/**
 * Once the server has taken the user out, the group leaves the user's lists, then the quit
 * message goes out.
 */
final class QuitAckCallback extends DismissAckCallback
{
	/**
	 * Same removal as a dismiss, keyed by the quit task's group id.
	 */
	QuitAckCallback(GroupQuitTask task)
	{
		super(task, task.groupId);
	}
}
