package am.open.data;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Another user of the IM server stand-in, speaking its frames over a plain socket: sends commands, keeps the pushes it gets. */
public final class WirePeer {
	public final String cid;
	public final long uid;
	/** Each push body, with its command put under "cmd". */
	public final List<JSONObject> pushes = new CopyOnWriteArrayList<JSONObject>();
	private final Socket socket;
	private final LinkedBlockingQueue<JSONObject> replies = new LinkedBlockingQueue<JSONObject>();
	private int seq;

	public WirePeer(String cid) throws Exception {
		this(cid, "pw");
	}

	/** Logs in (10111), creating the account when the id is new. */
	public WirePeer(String cid, String password) throws Exception {
		this.cid = cid;
		socket = new Socket("127.0.0.1", 9100);
		// The reader has to be running before the login call, which blocks on the reply queue; as
		// a daemon it never holds the JVM open.
		Thread reader = new Thread(this::read);
		reader.setDaemon(true);
		reader.start();
		uid = call(10111, new JSONObject().put("cid", cid).put("password", password).put("login", 0)).getLong("uid");
	}

	private void read() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// Every frame starts with a 24-byte header; bytes 0-1 hold the whole frame's length,
			// big-endian, header included.
			byte[] head = new byte[24];
			while (true) {
				in.readFully(head);
				// A length of 0x0040 (64) leaves a 40-byte body; a length under 24 gives a
				// negative array size, which ends the reader.
				byte[] body = new byte[(((head[0] & 0xff) << 8) | (head[1] & 0xff)) - 24];
				in.readFully(body);
				JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
				// The command is in bytes 2-3 and the result code in byte 23; frames whose bytes 6
				// and 7 are both zero are pushes, and the rest are replies.
				json.put("cmd", ((head[2] & 0xff) << 8) | (head[3] & 0xff)).put("code", head[23]);
				(head[6] == 0 && head[7] == 0 ? pushes : replies).add(json);
			}
		} catch (Exception e) {
			// closed
		}
	}

	/** Sends one command and returns its reply body, with the result code under "code". */
	public JSONObject call(int cmd, JSONObject body) throws Exception {
		byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
		byte[] frame = new byte[24 + data.length];
		// The length field is 16 bits, so a frame has to stay within 65535 bytes.
		frame[0] = (byte) (frame.length >> 8);
		frame[1] = (byte) frame.length;
		frame[2] = (byte) (cmd >> 8);
		frame[3] = (byte) cmd;
		frame[5] = 1;
		frame[7] = (byte) ++seq;
		System.arraycopy(data, 0, frame, 24, data.length);
		OutputStream out = socket.getOutputStream();
		out.write(frame);
		out.flush();
		// Replies are matched by arrival order, not by sequence number, so calls on one peer must
		// not overlap; no reply within 10 seconds fails the call.
		JSONObject reply = replies.poll(10, TimeUnit.SECONDS);
		if (reply == null || reply.getInt("cmd") != cmd) throw new AssertionError("no reply to " + cmd + ": " + reply);
		return reply;
	}

	public long uidOf(String otherCid) throws Exception {
		return call(10106, new JSONObject().put("cidlist", new JSONArray().put(otherCid))).getJSONArray("uidlist").getLong(0);
	}

	public JSONObject teamCall(int cmd, long teamId, String otherCid) throws Exception {
		JSONObject body = new JSONObject().put("teamid", teamId);
		return call(cmd, otherCid == null ? body : body.put("uid", uidOf(otherCid)));
	}

	/** The first push of the command and message type, or null. */
	public JSONObject pushed(int cmd, int msgType) {
		// The copy-on-write list is iterated as a snapshot while the reader keeps adding to it.
		for (JSONObject push : pushes) {
			if (push.optInt("cmd") == cmd && push.optInt("msgtype") == msgType) return push;
		}
		return null;
	}

	public void close() throws Exception {
		// Closing the socket ends the reader thread through the exception in readFully.
		socket.close();
	}
}
