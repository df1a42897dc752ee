/*
 * Marks the join request of a GroupMemberAddTask as acked, and finishes the task when its member
 * lookup is already done.
 */
package am.group.ops;

import app.net.Packet;
import org.json.JSONObject;

final class AddFirstAckCallback implements Packet.RecvListener
{
	private GroupMemberAddTask task;
	AddFirstAckCallback(GroupMemberAddTask task)
	{
		this.task = task;
	}

	@Override
	public final void onRecvEnd(JSONObject data)
	{
		this.task.firstAcked = true;
		if(this.task.secondAcked == true)
		{
			this.task.finish();
		}
	}
}
