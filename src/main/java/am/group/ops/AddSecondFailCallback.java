/*
 * Failure listener that passes its task's network error code to onNetworkStatus.
 */
package am.group.ops;

import im.action.ImAction;

final class AddSecondFailCallback extends TaskFailCallback
{
	AddSecondFailCallback(ImAction task)
	{
		super(task);
	}
}
