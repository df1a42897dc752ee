/*
 * Reports a packet that got no reply. It is dropped when its unique id no longer matches the
 * Connection's current one. Otherwise its failure listener gets a NoRecv error with code 0 and an
 * empty JSON object, or onRetry runs when no listener is set.
 */
package app.net;

import org.json.JSONException;
import org.json.JSONObject;

import am.open.chat.emotion.EmojiTextLoader;

final class NoRecvFailedTask implements Runnable {
	
	private Connection owner;
	
	NoRecvFailedTask(Connection owner, Packet cmd){
		this.owner = owner;
		command = cmd;
	}

	@Override
	public final void run() {
		System.out.println("DTSocket NoRecv1:" + command.getClass().getSimpleName());
		if(command.getUniqueId() != owner.currentUniqueId){
			EmojiTextLoader.logError();
			return;
		}
		if(command.failureListener != null){
			try {
				command.failureListener.onCommonFailed(Packet.ErrorCode.NoRecv, 0, new JSONObject());
			} catch (JSONException e) {
				e.printStackTrace();
				EmojiTextLoader.logError();
			}
		}
		else{
			command.onRetry();
		}
	}
	
	private final Packet command;
}
