/*
 * Failure listener that passes its task's network error code to onNetworkStatus.
 */
package am.group.ops;

import im.action.ImAction;

final class QuitFailCallback extends TaskFailCallback
{
	QuitFailCallback(ImAction task)
	{
		super(task);
	}
}
