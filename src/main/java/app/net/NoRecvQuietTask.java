/*
 * Reports a missing reply without checking the packet's unique id, so it also acts for a packet
 * from an earlier connection: the failure listener gets NoRecv with code 0, or else onRetry runs.
 */
package app.net;

import org.json.JSONException;
import org.json.JSONObject;

import am.open.chat.emotion.EmojiTextLoader;

final class NoRecvQuietTask implements Runnable {
	
	private Connection owner;
	
	NoRecvQuietTask(Connection owner, Packet cmd){
		this.command = cmd;
	}

	@Override
	public final void run() {
		if(this.command.failureListener != null){
			try {
				this.command.failureListener.onCommonFailed(Packet.ErrorCode.NoRecv, 0, new JSONObject());
			} catch (JSONException e) {
				e.printStackTrace();
				EmojiTextLoader.logError();
			}
		}
		else{
			this.command.onRetry();
		}
	}
	
	private final Packet command;
}
