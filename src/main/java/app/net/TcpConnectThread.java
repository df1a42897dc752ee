/*
 * Opens the native TCP session for the Connection's hostPort and then serves as its send loop. It
 * must run on a LinkedThread that is still the Connection's workThread, and it rechecks this after
 * each blocking native call; a cancelled or replaced worker closes the session and quits. Once
 * connected, it starts a TcpRecvLoop child thread and posts OnConnectedTask. It then drains
 * sendQueue in order, putting each packet into sentList before sending it.
 */
package app.net;

import am.core.jni.IMProtocol;
import app.runtime.AppContext;
import am.open.chat.emotion.EmojiTextLoader;

final class TcpConnectThread implements Runnable {
	
	TcpConnectThread(final Connection owner){
		this.owner = owner;
	}
	
	final Connection owner;

	@Override
	public final void run() {
		if(owner.hostPort == null){
			EmojiTextLoader.logError();
			return;
		}
		if(owner.hostPort.contains(":") == false){
			EmojiTextLoader.logError();
			return;
		}
		String splitHost[] = owner.hostPort.split(":");
		if(splitHost.length != 2){
			EmojiTextLoader.logError();
			return;
		}
		int port = Integer.parseInt(splitHost[1]);
		if(port <= 0){
			EmojiTextLoader.logError();
			return;
		}
		Thread selfThread = LinkedThread.currentThread();
		if(selfThread instanceof LinkedThread == false){
			EmojiTextLoader.logError();
			return;
		}
		LinkedThread linked = (LinkedThread)selfThread;
		if(linked.isCancelled() || linked != owner.workThread){
			return;
		}
		// Blocking connect; a negative result schedules connectRetry after a delay of 3 rather
		// than retrying in this thread.
		int initResult = IMProtocol.InitIMSDK(splitHost[0], port);
		if(linked.isCancelled() || linked != owner.workThread){
			IMProtocol.Close();
			return;
		}
		if(initResult < 0){
			AppContext.runDelayed(3, owner.connectRetry);
			return;
		}
		
		System.out.println("connected");

		// The receive side runs on its own CancellableThread, which is handed to linked through
		// setTarget.
		CancellableThread childThread = new CancellableThread(new TcpRecvLoop(this, linked));
		childThread.start();
		linked.setTarget(childThread);
		if(linked.isCancelled() || linked != owner.workThread){
			IMProtocol.Close();
			return;
		}
		AppContext.getHandler().post(new OnConnectedTask(this));
		while (true) {
			Packet sendPacket = null;
			// The head of sendQueue is taken and removed under the queue's lock, so packets go out
			// in the order they were queued.
			synchronized (owner.sendQueue) {
				if (owner.sendQueue.size() > 0) {
					sendPacket = owner.sendQueue.get(0);
					owner.sendQueue.remove(0);
				}
			}
			if (sendPacket != null) {
				byte[] buffer = sendPacket.getBuffer();
				// A packet with no buffer, an empty buffer or command 0 ends the send loop.
				if (buffer == null) {
					EmojiTextLoader.logError();
					return;
				}
				if (buffer.length == 0) {
					EmojiTextLoader.logError();
					return;
				}
				if (sendPacket.getCmd() == 0) {
					EmojiTextLoader.logError();
					return;
				}
				System.out.println("TCP Send CmdType:" + sendPacket.getClass().getSimpleName() + " " + sendPacket.getCmd());
				System.out.println("TCP Send Json:" + sendPacket.getBody());
				int length = sendPacket.getLength();
				// A cancelled or replaced worker leaves the loop before sending; the dequeued
				// packet is not sent, and the session is closed after the loop.
				if (linked.isCancelled() || linked != owner.workThread) {
					break;
				}
				System.out.println("TCP length:" + length);
				// The packet awaits its reply from before the send, since the reply can come back
				// before SendIMSDK returns.
				synchronized (owner.sentList) {
					owner.sentList.add(sendPacket);
				}
				int sendSize = IMProtocol.SendIMSDK(buffer, 0, length);
				System.out.println("TCP length:" + length);
				System.out.println("TCP Send Result:" + sendSize);
				// If the worker was cancelled during the send, the session is closed and the send
				// result is passed to onSendError.
				if (linked.isCancelled() || linked != owner.workThread) {
					IMProtocol.Close();
					owner.onSendError(sendPacket, sendSize);
					return;
				}
				// Zero from SendIMSDK counts as success; the packet stays in sentList to await its
				// reply.
				if (sendSize == 0) {
					if (linked.isCancelled() || linked != owner.workThread) {
						IMProtocol.Close();
						owner.onSendFailed(sendPacket);
						return;
					}
					if (linked.isCancelled() || linked != owner.workThread) {
						owner.onSendError(sendPacket, sendSize);
						owner.onSendFailed(sendPacket);
						return;
					}
				} else {
					// A nonzero send result takes the packet back out of sentList and hands it to
					// SendFailedResetTask on the app handler, which resets the connection; this
					// thread then ends.
					synchronized (owner.sentList) {
						owner.sentList.remove(sendPacket);
					}
					AppContext.getHandler().post(new SendFailedResetTask(this, sendPacket));
					return;
				}
			} else {
				synchronized (owner.sendQueue) {
					try {
						// Waits, if the queue is still empty, until a producer notifies it.
						if (owner.sendQueue.size() == 0) {
							owner.sendQueue.wait();
						}
					} catch (InterruptedException e) {
						// An interrupt on a cancelled or replaced worker just closes the session;
						// any other interrupt is logged and ends the thread.
						if ((linked.isCancelled()) || (linked != owner.workThread)) {
							IMProtocol.Close();
							return;
						}
						e.printStackTrace();
						EmojiTextLoader.logError();
						EmojiTextLoader.logToFile(e.toString());
						return;
					}
				}
			}
		}
		IMProtocol.Close();
	}
	
}
