package am.group.ops;

import app.net.Packet;
import org.json.JSONObject;

/**
 * Joins with NoticeAckCallback so the task moves on only after both acks. Whichever arrives second
 * calls nextStep.
 */
final class MemberChangeAckCallback implements Packet.RecvListener{
	private GroupUserChangeTask task;
	MemberChangeAckCallback(GroupUserChangeTask task){
		this.task = task;
	}

	@Override
	public final void onRecvEnd(JSONObject data) {
		this.task.secondAcked = true;
		// go on only once the notice is acked as well
		if(this.task.firstAcked == true)
			this.task.nextStep();
	}
}
