/*
 * Runs on the app handler once the TCP link is up. It records and saves the connected host:port,
 * and only marks the Connection connected and starts receiving if it was not connected already.
 */
package app.net;

import app.chat.ChatManager;

final class OnConnectedTask implements Runnable {
	
	private TcpConnectThread owner;
	
	OnConnectedTask(TcpConnectThread owner){
		this.owner = owner;
	}

	@Override
	public final void run() {
		ChatManager.getInstance().connectedHost = owner.owner.hostPort;
		ChatManager.getInstance().save();
		if (owner.owner.connected == false) {
			Connection.setConnected(owner.owner, true);
			Connection.startRecv(owner.owner);
		}
	}
}
