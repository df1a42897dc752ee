/*
 * Failure listener that passes its task's network error code to onNetworkStatus.
 */
package am.group.ops;

import im.action.ImAction;

final class MembersFailCallback extends TaskFailCallback
{
	MembersFailCallback(ImAction task)
	{
		super(task);
	}
}
