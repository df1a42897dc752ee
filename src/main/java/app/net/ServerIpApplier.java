package app.net;

import app.chat.ChatManager;
import am.open.chat.emotion.EmojiTextLoader;

final class ServerIpApplier implements Runnable {
	
	private DomainResolver owner;
	
	ServerIpApplier(DomainResolver owner, final String address){
		this.owner = owner;
		this.address = address;
	}
	
	private final String address;

	@Override
	public final void run() {
		ChatManager.getInstance().sisAddress = address +":" + 18000;
		ChatManager.getInstance().save();
		EmojiTextLoader.logToFile("sis domain name " + owner.owner.sisDomain + " to ip:" + ChatManager.getInstance().sisAddress);
	}

}
