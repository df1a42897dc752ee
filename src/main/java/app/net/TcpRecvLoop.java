/*
 * Receive loop for an open native session, run on the CancellableThread that TcpConnectThread
 * starts. It appends bytes to the Connection's recvBuffer and lets Connection.onRecvData consume
 * them. It keeps going until the thread is cancelled or linked stops being the Connection's
 * workThread.
 */
package app.net;

import am.core.jni.IMProtocol;
import app.runtime.AppContext;
import am.open.chat.emotion.EmojiTextLoader;

final class TcpRecvLoop implements Runnable {
	
	private final LinkedThread linked;
	
	TcpRecvLoop(final TcpConnectThread owner, final LinkedThread linked){
		this.owner = owner;
		this.linked = linked;
	}
	
	final TcpConnectThread owner;

	@Override
	public final void run() {
		System.out.println("recvThread");
		CancellableThread selfThread;
		do {
			System.out.println("begin RecvIMSDK");
			// Reads at offset recvLength into whatever room is left of a 2048-byte window, so with
			// 300 bytes pending it asks for at most 1748.
			int recvSize = IMProtocol.RecvIMSDK(owner.owner.recvBuffer, owner.owner.recvLength,
					2048 - owner.owner.recvLength);
			System.out.println("end RecvIMSDK");
			System.out.println("TCP recvSize:" + recvSize);
			Thread current = Thread.currentThread();
			if (current instanceof CancellableThread == false) {
				EmojiTextLoader.logError();
				return;
			}
			selfThread = (CancellableThread) current;
			if ((selfThread.isCancelled()) || (linked != owner.owner.workThread)) {
				return;
			}
			// A count of zero or less ends the loop and posts ConnectionResetTask to the app
			// handler.
			if (recvSize <= 0) {
				AppContext.getHandler().post(new ConnectionResetTask(this));
				return;
			}
			if ((selfThread.isCancelled()) || (linked != owner.owner.workThread)) {
				return;
			}
			owner.owner.recvLength += recvSize;
			Connection.onRecvData(owner.owner);
		} while ((selfThread.isCancelled() == false) && (linked == owner.owner.workThread));
	}
	
}
