/*
 * Posted by TcpConnectThread when SendIMSDK returns nonzero. It resets the Connection first,
 * whatever the packet's id. It then reports the failure as SendFailedNotifier does: a stale id is
 * dropped, and otherwise the failure listener or onResponse gets it.
 */
package app.net;

import org.json.JSONException;
import org.json.JSONObject;

import am.open.chat.emotion.EmojiTextLoader;

final class SendFailedResetTask implements Runnable {
	
	private TcpConnectThread owner;
	
	SendFailedResetTask(TcpConnectThread owner, Packet command){
		this.owner = owner;
		this.command = command;
	}

	@Override
	public final void run() {
		owner.owner.resetConnection();
		if(command.getUniqueId() != owner.owner.currentUniqueId){
			EmojiTextLoader.logError();
			return;
		}
		if(command.failureListener != null){
			try {
				command.failureListener.onCommonFailed(Packet.ErrorCode.SendFailed, 0, new JSONObject());
			} catch (JSONException e) {
				e.printStackTrace();
				EmojiTextLoader.logError();
			}
		}
		else{
			command.onResponse();
		}
	}
	
	private final Packet command;
}
