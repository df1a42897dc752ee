/*
 * Ack listener that moves its task to the next step on reply.
 */
package am.group.ops;

import im.action.ImAction;

final class CidFetchAckCallback extends TaskAckCallback
{
	CidFetchAckCallback(ImAction task)
	{
		super(task);
	}
}
