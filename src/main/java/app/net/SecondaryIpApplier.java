package app.net;

import app.chat.ChatManager;
import am.open.chat.emotion.EmojiTextLoader;

final class SecondaryIpApplier implements Runnable {

	private DomainResolver owner;
	
	SecondaryIpApplier(DomainResolver owner, final String address){
		this.owner = owner;
		this.address = address;
	}
	
	private final String address;
	@Override
	public final void run() {
		ChatManager.getInstance().imAddress = address + ":" + 9100;
		ChatManager.getInstance().save();
		EmojiTextLoader.logToFile("domain name " + owner.owner.imDomain + " to ip:" + ChatManager.getInstance().imAddress);
	}

}
