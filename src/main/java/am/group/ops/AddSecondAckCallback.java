/*
 * Marks the member name lookup of a GroupMemberAddTask as acked; whichever of the two acks lands
 * last calls finish on the task.
 */
package am.group.ops;

import app.net.Packet;
import org.json.JSONObject;

final class AddSecondAckCallback implements Packet.RecvListener
{
	private GroupMemberAddTask task;
	AddSecondAckCallback(GroupMemberAddTask task)
	{
		this.task = task;
	}

	@Override
	public final void onRecvEnd(JSONObject data)
	{
		this.task.secondAcked = true;
		if(this.task.firstAcked == true)
		{
			this.task.finish();
		}
	}
}
