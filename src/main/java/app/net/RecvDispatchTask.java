/*
 * Delivers one received reply on the app handler. A result with no packet, or whose packet's
 * unique id differs from the Connection's current one, is logged and dropped.
 */
package app.net;

import org.json.JSONException;
import org.json.JSONObject;

import am.open.chat.emotion.EmojiTextLoader;

final class RecvDispatchTask implements Runnable {
	
	private Connection owner;
	
	RecvDispatchTask(Connection owner, Connection.RecvResult result){
		this.owner = owner;
		this.result = result;
	}

	@Override
	public final void run() {
		if(result.packet == null){
			EmojiTextLoader.logError();
			return;
		}
		System.out.println("OnRecv: " + result.packet.getClass().getSimpleName());
		if(result.packet.getUniqueId() != owner.currentUniqueId){
			EmojiTextLoader.logError();
			return;
		}
		JSONObject jsonObject = null;
		try{
			// A null or empty json string leaves jsonObject null, and that null is what fillBody,
			// onRecvEnd or onCommonFailed then receive.
			if(result.json != null && result.json.length() > 0){
				jsonObject = new JSONObject(result.json);
			}
			// Any positive errorCode counts as a failure: it goes to the failure listener with
			// RecvError and the code, or to onPrepare when no listener is set.
			if(result.errorCode > 0){
				System.out.println("DTSocket RecvError:" + result.errorCode + " " + result.packet.getClass().getSimpleName());
				if(result.packet.failureListener != null){
					result.packet.failureListener.onCommonFailed(Packet.ErrorCode.RecvError, result.errorCode, jsonObject);
				}
				else{
					result.packet.onPrepare();
				}
			}
			else{
				result.packet.fillBody(jsonObject);
				if(result.packet.recvListener != null){
					result.packet.recvListener.onRecvEnd(jsonObject);
				}
			}
		}
		catch(JSONException e){
			e.printStackTrace();
			EmojiTextLoader.logError();
		}
	}
	
	private final Connection.RecvResult result;
}
