/*
 * Resolves the Connection's two domain names to IP addresses on a background thread, then posts
 * each result to the app handler so ChatManager is only changed there. The first domain's address
 * goes to ServerIpApplier and the second's to SecondaryIpApplier. A failed lookup for either one
 * is logged and leaves that stored address unchanged.
 */
package app.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

import app.runtime.AppContext;
import am.open.chat.emotion.EmojiTextLoader;

final class DomainResolver implements Runnable {
	
	DomainResolver(final Connection owner){
		this.owner = owner;
	}
	
	final Connection owner;
	
	@Override
	public final void run() {
		InetAddress address = null;
		try {
			// Blocking DNS lookup; on failure address stays null, and the exception is only logged
			// while the network is reported available, so offline failures stay quiet.
			address = InetAddress.getByName(owner.sisDomain);
		} catch (UnknownHostException e) {
			if(AppContext.isNetworkAvailable()){
				EmojiTextLoader.logError();
				EmojiTextLoader.logToFile(e.toString());
			}
		}
		final String sisAddress;
		if(address != null){
			sisAddress = address.getHostAddress();
		}
		else{
			sisAddress = "";
		}
		if(sisAddress.length() > 0){
			AppContext.getHandler().post(new ServerIpApplier(this, sisAddress));
		}
		else{
			EmojiTextLoader.logError();
			EmojiTextLoader.logToFile("Failed transfer sis domain name " + owner.sisDomain + " to IP Address");
		}
		// An empty second domain skips its lookup entirely.
		if(owner.imDomain.length() == 0){
			EmojiTextLoader.logError();
		}
		else{
			InetAddress imAddr = null;
			try {
				imAddr = InetAddress.getByName(owner.imDomain);
			} catch (UnknownHostException e) {
				if(AppContext.isNetworkAvailable()){
					EmojiTextLoader.logError();
					EmojiTextLoader.logToFile(e.toString());
				}
			}
			final String imAddress;
			if(imAddr != null){
				imAddress = imAddr.getHostAddress();
			}
			else{
				imAddress = "";
			}
			System.out.println("imAddress: " + imAddress);
			if(imAddress.length() > 0){
				AppContext.getHandler().post(new SecondaryIpApplier(this, imAddress));
			}
			else{
				EmojiTextLoader.logError();
				EmojiTextLoader.logToFile("Failed transfer sis domain name " + owner.imDomain + " to IP Address");
			}
		}
	}

}
