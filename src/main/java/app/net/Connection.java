/*
 * Runs one connection generation at a time: connect resolves the server names once, then dials the
 * next candidate host on a new thread. Sent packets wait in sentList until onRecvData matches a
 * reply by cmd and seq or scanTimeouts expires them; receive-thread work reaches the handler as
 * posted tasks, and teardown fails every pending packet.
 */
package app.net;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import am.core.jni.IMProtocol;
import am.open.chat.emotion.EmojiTextLoader;
import app.chat.ChatManager;
import app.im.command.ImCommandRouter;
import app.runtime.AppContext;
import app.util.NotificationCenter;

/**
 * The TCP link to the IM server: picks the host, queues packets for the send thread, parses the
 * receive buffer into frames, matches replies to sent packets by cmd and seq, hands pushes to
 * createPacket and times out packets that get no reply. Every change is posted as
 * "SOCKET_UPDATED".
 */
public abstract class Connection {

	/**
	 * One parsed frame: the matched or newly created packet, the UTF-8 body and the header's code
	 * field.
	 */
	static final class RecvResult {
		Packet packet;
		String json;
		long errorCode;
	}

	protected static Connection instance;

	String hostPort;
	String sisDomain = "";
	String imDomain = "";
	private String sisDefault = "";
	private String imDefault = "";
	private int candidate;
	private boolean resolving;
	private boolean resolved;
	private boolean closed;
	private long uid;
	private long sid;

	volatile LinkedThread workThread;
	volatile boolean connected;
	volatile long currentUniqueId;
	final ArrayList<Packet> sendQueue = new ArrayList<Packet>();
	final ArrayList<Packet> sentList = new ArrayList<Packet>();
	final byte[] recvBuffer = new byte[2050];
	int recvLength;
	final Runnable connectRetry = new ConnectRetry(this);

	private final Runnable timeoutScan = new Runnable() {
		@Override
		public void run() {
			scanTimeouts();
		}
	};

	protected Connection() {
	}

	public static Connection getInstance() {
		return ImCommandRouter.getInstance();
	}

	public abstract PushPacket createPacket(int cmd);

	public final long getTimeSeconds() {
		// Seconds since the epoch, kept to the low 32 bits as a non-negative long.
		return (System.currentTimeMillis() / 1000) & 0xFFFFFFFFL;
	}

	public final long getCurrentUniqueId() {
		return currentUniqueId;
	}

	public final boolean isConnected() {
		return connected;
	}

	public final boolean hasSession() {
		return uid != 0 && sid != 0;
	}

	public final void setUid(long uid) {
		this.uid = uid;
	}

	public final void setSid(long sid) {
		this.sid = sid;
	}

	public final void setHost(String host) {
		sisDomain = host;
	}

	public final void setAddress(String address) {
		sisDefault = address;
	}

	public final void setImHost(String host) {
		imDomain = host;
	}

	public final void setImAddress(String address) {
		imDefault = address;
	}

	static void setConnected(Connection c, boolean connected) {
		c.connected = connected;
		// Reset so the next connect starts again from the first candidate host.
		c.candidate = 0;
		NotificationCenter.getInstance().post("SOCKET_UPDATED", null);
	}

	static void startRecv(Connection c) {
		// Cancelling first keeps a single timeout scan pending.
		AppContext.cancelTask(c.timeoutScan);
		AppContext.runDelayed(1, c.timeoutScan);
	}

	public final void send(Packet p) {
		synchronized (sendQueue) {
			sendQueue.add(p);
			sendQueue.notifyAll();
		}
	}

	/**
	 * Starts a new connection generation unless one is up or on its way; an open link is
	 * announced again so a waiting login goes on. The first call resolves the host names and
	 * asks the server-info service before dialling.
	 */
	public final void connect() {
		// An explicit connect lifts a previous close, so later resets schedule retries again.
		closed = false;
		if (connected) {
			NotificationCenter.getInstance().post("SOCKET_UPDATED", null);
			return;
		}
		if (workThread != null && workThread.isAlive()) {
			return;
		}
		AppContext.cancelTask(connectRetry);
		if (!resolved) {
			// The resolving flag keeps repeated calls from starting a second resolver thread;
			// afterResolve calls connect again once the names are known.
			if (!resolving) {
				resolving = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						new DomainResolver(Connection.this).run();
						AppContext.getHandler().post(afterResolve);
					}
				}).start();
			}
			return;
		}
		// Each attempt advances candidate, so failed attempts walk round the host list.
		hostPort = nextHost(candidate++);
		// A new generation id; pushes received on this link are stamped with it.
		currentUniqueId = System.nanoTime();
		recvLength = 0;
		workThread = new LinkedThread(new TcpConnectThread(this));
		workThread.start();
	}

	// Runs on the handler after the resolved addresses were applied.
	private final Runnable afterResolve = new Runnable() {
		@Override
		public void run() {
			resolved = true;
			String sis = ChatManager.getInstance().sisAddress;
			// The stored address wins over the default; only a two-part host:port value starts
			// discovery.
			String[] parts = (sis != null && sis.length() > 0 ? sis : sisDefault).split(":");
			if (parts.length == 2) {
				new Thread(new UdpDiscoverThread(Connection.this, parts[0], Integer.parseInt(parts[1]))).start();
			}
			connect();
		}
	};

	// Candidates in turn: last connected host, resolved IM address, discovered list; the default
	// only when none is known.
	private String nextHost(int n) {
		ChatManager cm = ChatManager.getInstance();
		ArrayList<String> hosts = new ArrayList<String>();
		if (cm.connectedHost != null && cm.connectedHost.length() > 0) {
			hosts.add(cm.connectedHost);
		}
		if (cm.imAddress != null && cm.imAddress.length() > 0 && !hosts.contains(cm.imAddress)) {
			hosts.add(cm.imAddress);
		}
		for (String ip : cm.ipList) {
			if (!hosts.contains(ip)) {
				hosts.add(ip);
			}
		}
		if (hosts.isEmpty()) {
			return imDefault;
		}
		// Example: connected host a, IM address b, list [a, c] gives [a, b, c]; n = 4 picks index
		// 1, which is b.
		return hosts.get(n % hosts.size());
	}

	public final void reconnect() {
		resetConnection();
		connect();
	}

	public final void resetConnection() {
		teardown(false);
		// After a close no retry is scheduled; otherwise any pending retry is replaced by one
		// delayed by 3.
		if (!closed) {
			AppContext.cancelTask(connectRetry);
			AppContext.runDelayed(3, connectRetry);
		}
	}

	public final void close() {
		closed = true;
		teardown(true);
	}

	public final void disconnect() {
		close();
	}

	private void teardown(boolean quiet) {
		AppContext.cancelTask(connectRetry);
		AppContext.cancelTask(timeoutScan);
		LinkedThread t = workThread;
		// Cleared before cancel so connect sees no live thread and may start a new one.
		workThread = null;
		if (t != null) {
			t.cancel();
		}
		IMProtocol.Close();
		connected = false;
		recvLength = 0;
		uid = 0;
		sid = 0;
		ArrayList<Packet> sent;
		// Both lists are copied and emptied under their locks, and the failure tasks are posted
		// after the locks are released.
		synchronized (sentList) {
			sent = new ArrayList<Packet>(sentList);
			sentList.clear();
		}
		ArrayList<Packet> queued;
		synchronized (sendQueue) {
			queued = new ArrayList<Packet>(sendQueue);
			sendQueue.clear();
		}
		for (Packet p : sent) {
			// A close posts NoRecvQuietTask for each sent packet, a reset NoRecvFailedTask; queued
			// packets always get SendFailedQuietTask.
			AppContext.getHandler().post(quiet ? new NoRecvQuietTask(this, p) : new NoRecvFailedTask(this, p));
		}
		for (Packet p : queued) {
			AppContext.getHandler().post(new SendFailedQuietTask(this, p));
		}
		NotificationCenter.getInstance().post("SOCKET_UPDATED", null);
	}

	final void onSendError(Packet p, int result) {
		EmojiTextLoader.logError();
		EmojiTextLoader.logToFile("send error " + result);
		AppContext.getHandler().post(new NoRecvQuietTask(this, p));
	}

	final void onSendFailed(Packet p) {
		AppContext.getHandler().post(new SendFailedNotifier(this, p));
	}

	private void scanTimeouts() {
		if (!connected) {
			return;
		}
		long now = System.currentTimeMillis() / 1000;
		ArrayList<Packet> late = new ArrayList<Packet>();
		synchronized (sentList) {
			// Walking backwards keeps removal from shifting unvisited entries; inserting at 0
			// keeps the late packets in send order.
			for (int i = sentList.size() - 1; i >= 0; i--) {
				Packet p = sentList.get(i);
				if (now - p.getStartTime() > p.getTimeout()) {
					late.add(0, sentList.remove(i));
				}
			}
		}
		for (Packet p : late) {
			new NoRecvNotifier(this, p).run();
		}
		// Reschedules itself while connected; a scan that finds the link down stops the cycle
		// until startRecv schedules it again.
		AppContext.runDelayed(1, timeoutScan);
	}

	/**
	 * Runs on the receive thread: takes every whole frame out of the buffer and posts it as a
	 * reply to its sent packet, or as a push.
	 */
	static void onRecvData(Connection c) {
		byte[] buf = c.recvBuffer;
		while (c.recvLength >= 24) {
			// The header is 24 bytes: big-endian length in bytes 0-1, cmd in 2-3, seq in 6-7 and
			// code in 20-23.
			int len = ((buf[0] & 0xFF) << 8) | (buf[1] & 0xFF);
			// A length outside 24..2048 cannot be resynchronised, so the buffer is dropped and the
			// link reset on the handler.
			if (len < 24 || len > 2048) {
				EmojiTextLoader.logError();
				c.recvLength = 0;
				AppContext.getHandler().post(new Runnable() {
					@Override
					public void run() {
						getInstance().resetConnection();
					}
				});
				return;
			}
			if (c.recvLength < len) {
				return;
			}
			int cmd = ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);
			int seq = ((buf[6] & 0xFF) << 8) | (buf[7] & 0xFF);
			long code = ((buf[20] & 0xFF) << 24) | ((buf[21] & 0xFF) << 16) | ((buf[22] & 0xFF) << 8) | (buf[23] & 0xFF);
			String body;
			try {
				body = new String(buf, 24, len - 24, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				body = "";
			}
			// Shifts the rest of the buffer down so the next frame starts at 0.
			System.arraycopy(buf, len, buf, 0, c.recvLength - len);
			c.recvLength -= len;

			RecvResult result = new RecvResult();
			result.json = body;
			result.errorCode = code;
			synchronized (c.sentList) {
				for (int i = 0; i < c.sentList.size(); i++) {
					Packet p = c.sentList.get(i);
					// Only the low 16 bits of the packet's seq travel in the header.
					if (p.getCmd() == cmd && (p.getSeqNo() & 0xFFFF) == seq) {
						result.packet = c.sentList.remove(i);
						break;
					}
				}
			}
			if (result.packet == null) {
				result.packet = c.createPacket(cmd);
				if (result.packet == null) {
					// A frame that neither answers a sent packet nor maps to a push type is
					// dropped; it has already been consumed.
					continue;
				}
				result.packet.setUniqueId(c.currentUniqueId);
			}
			AppContext.getHandler().post(new RecvDispatchTask(c, result));
		}
	}
}
