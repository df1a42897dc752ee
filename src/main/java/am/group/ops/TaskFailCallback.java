package am.group.ops;

import app.net.Packet;
import im.action.ImAction;

import org.json.JSONObject;

/**
 * Hands a request's failure to its task's network status handling; the named failure callbacks
 * of the group and team tasks are this one.
 */
public class TaskFailCallback implements Packet.FailureListener
{
	private ImAction task;

	public TaskFailCallback(ImAction task)
	{
		this.task = task;
	}

	/**
	 * Final, so every failure callback reports the same way; the error id and body are not used.
	 */
	@Override
	public final void onCommonFailed(Packet.ErrorCode code, long errorId, JSONObject error)
	{
		this.task.onNetworkStatus(code);
	}
}
