package am.group.ops;

import app.net.Packet;
import im.action.ImAction;

import org.json.JSONObject;

/**
 * Moves the task on to its next step once the request is acked; on the last step that finishes
 * the task.
 */
class TaskAckCallback implements Packet.RecvListener
{
	private ImAction task;

	TaskAckCallback(ImAction task)
	{
		this.task = task;
	}

	/**
	 * Subclasses update local state first and call this last, so the next step sees the change.
	 */
	@Override
	public void onRecvEnd(JSONObject data)
	{
		this.task.nextStep();
	}
}
