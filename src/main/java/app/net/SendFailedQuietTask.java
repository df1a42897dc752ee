/*
 * Reports a failed send without a unique-id check, so a packet from an earlier connection is
 * reported too: the failure listener gets SendFailed, code 0 and an empty object, or else
 * onResponse runs.
 */
package app.net;

import org.json.JSONException;
import org.json.JSONObject;

import am.open.chat.emotion.EmojiTextLoader;

final class SendFailedQuietTask implements Runnable {
	
	private Connection owner;
	
	SendFailedQuietTask (Connection owner, Packet cmd){
		this.command = cmd;
	}

	@Override
	public final void run() {
		if(command.failureListener != null){
			try {
				command.failureListener.onCommonFailed(Packet.ErrorCode.SendFailed, 0, new JSONObject());
			} catch (JSONException e) {
				e.printStackTrace();
				EmojiTextLoader.logError();
			}
		}
		else
			command.onResponse();
	}
	private final Packet command;
}
