/*
 * Failure listener that passes its task's network error code to onNetworkStatus.
 */
package am.group.ops;

import im.action.ImAction;

final class NoticeFailCallback extends TaskFailCallback
{
	NoticeFailCallback(ImAction task)
	{
		super(task);
	}
}
