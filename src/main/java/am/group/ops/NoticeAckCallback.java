package am.group.ops;

import app.net.Packet;
import org.json.JSONObject;

/**
 * Joins with MemberChangeAckCallback so the task moves on only after both acks. Whichever arrives
 * second calls nextStep.
 */
final class NoticeAckCallback implements Packet.RecvListener{
	private GroupUserChangeTask task;
	NoticeAckCallback(GroupUserChangeTask task){
		this.task = task;
	}

	@Override
	public final void onRecvEnd(JSONObject data) {
		this.task.firstAcked = true;
		// go on only once the member change message is acked as well
		if(this.task.secondAcked == true)
			this.task.nextStep();
	}
}
