/*
 * Posted by TcpRecvLoop when a read fails, it resets the Connection behind that loop.
 */
package app.net;

final class ConnectionResetTask implements Runnable {
	
	private TcpRecvLoop loopTask;
	
	ConnectionResetTask(TcpRecvLoop loopTask){
		this.loopTask = loopTask;
	}

	@Override
	public final void run() {
		loopTask.owner.owner.resetConnection();
	}
}
