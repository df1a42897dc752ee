/*
 * Same flow as NoRecvFailedTask without the log line: a stale unique id is dropped; otherwise the
 * failure listener gets NoRecv, code 0 and an empty object, or onRetry runs when no listener is
 * set.
 */
package app.net;

import org.json.JSONException;
import org.json.JSONObject;

import am.open.chat.emotion.EmojiTextLoader;

final class NoRecvNotifier implements Runnable {
	
	private Connection owner;
	
	NoRecvNotifier(Connection owner, Packet cmd){
		this.owner = owner;
		command = cmd;
	}

	@Override
	public final void run() {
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
