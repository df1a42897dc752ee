/*
 * Failure listener that passes its task's network error code to onNetworkStatus.
 */
package am.group.ops;

import im.action.ImAction;

final class InfoMsgFailCallback extends TaskFailCallback
{
	InfoMsgFailCallback(ImAction task)
	{
		super(task);
	}
}
