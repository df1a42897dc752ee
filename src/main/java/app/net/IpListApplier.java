/*
 * Runs on the app handler to replace ChatManager's IP list with the strings from a discovery
 * reply, then persists the list.
 */
package app.net;

import org.json.JSONArray;
import org.json.JSONException;

import app.chat.ChatManager;
import am.open.chat.emotion.EmojiTextLoader;

final class IpListApplier implements Runnable {
	
	private UdpDiscoverThread owner;
	
	IpListApplier(UdpDiscoverThread owner, final JSONArray ips){
		this.ips = ips;
	}
	
	private final JSONArray ips;

	@Override
	public final void run() {
		// Because the list is cleared first, a JSONException partway through leaves only the
		// entries copied so far, and the return skips save.
		ChatManager.getInstance().ipList.clear();
		for(int i=0;i<ips.length() ;i++){
			try {
				ChatManager.getInstance().ipList.add(ips.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
				EmojiTextLoader.logError();
				EmojiTextLoader.logToFile(e.toString());
				return;
			}
		}
		ChatManager.getInstance().save();
	}

}
