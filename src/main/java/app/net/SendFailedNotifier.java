/*
 * Reports a packet whose send failed. It is dropped when its unique id no longer matches the
 * Connection's current one. Otherwise the failure listener gets SendFailed with code 0 and an
 * empty JSON object, or onResponse runs when no listener is set.
 */
package app.net;

import org.json.JSONException;
import org.json.JSONObject;

import am.open.chat.emotion.EmojiTextLoader;

final class SendFailedNotifier implements Runnable {
	private Connection owner;
	
	SendFailedNotifier (Connection owner, Packet cmd){
		this.owner = owner;
		command = cmd;
	}

	@Override
	public final void run() {
		System.out.println("DTSocket sendFailed: " + command.getClass().getSimpleName());
		if(command.getUniqueId() != owner.currentUniqueId){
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
