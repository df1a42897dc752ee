/*
 * Runnable that calls connect on its Connection when run, serving as the delayed reconnect.
 */
package app.net;

final class ConnectRetry implements Runnable {
	
	private Connection owner;
	
	ConnectRetry (Connection owner){
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.connect();
	}
}
