/*
 * Stand-in for the IM server that the SDK talks to: the TCP command server (127.0.0.1:9100) that
 * answers logins, user info, messages, relations, users around and groups, pushes messages to the
 * users, and the UDP server-info discovery service (127.0.0.1:18000) that hands out the TCP
 * address. Frames are the 24-byte header of app.net.Packet plus a UTF-8 JSON body. Everything is
 * held in memory (ImStore). Tests start it in-process; main() runs it on its own and reads
 * operator commands from the console.
 */
package imserver;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ImServer {

	public static final int DEFAULT_TCP_PORT = 9100;
	public static final int DEFAULT_UDP_PORT = 18000;

	/** Result codes, in bytes 20-23 of a reply. */
	public static final int OK = 0;
	public static final int BAD_REQUEST = 1;
	public static final int NOT_LOGGED_IN = 2;
	public static final int NO_SUCH_USER = 4;
	public static final int NO_SUCH_TEAM = 5;
	public static final int NOT_ALLOWED = 6;
	public static final int CID_EXISTS = 9;
	public static final int WRONG_PASSWORD = 100;

	/** Push codes. */
	public static final int PUSH_LOGIN_CONFLICT = 15100;
	public static final int PUSH_SYSTEM_MESSAGE = 35100;
	public static final int PUSH_USER_MESSAGE = 35101;
	public static final int PUSH_TEAM_MESSAGE = 35102;

	static final int AROUND_PAGE_SIZE = 28;
	/** ChatMessage.MessageType codes the server acts on. */
	static final int MSG_NORMAL = 0;
	static final int MSG_AGREE_TO_FRIEND_REQUEST = 11;
	/** Relation list types of 50025-50027. */
	static final int LIST_FRIENDS = 1;
	static final int LIST_BLACKLIST = 2;

	private final int tcpPort;
	private final int udpPort;
	private final ImStore store = new ImStore();
	private final Set<Conn> conns = new LinkedHashSet<>();
	private ServerSocket serverSocket;
	private DatagramSocket udpSocket;
	private boolean answerHellos = true;

	public ImServer() {
		this(DEFAULT_TCP_PORT, DEFAULT_UDP_PORT);
	}

	/** Port 0 picks a free port; getTcpPort()/getUdpPort() tell which after start(). */
	public ImServer(int tcpPort, int udpPort) {
		this.tcpPort = tcpPort;
		this.udpPort = udpPort;
	}

	public synchronized void start() throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(local, tcpPort));
		udpSocket = new DatagramSocket(null);
		udpSocket.setReuseAddress(true);
		udpSocket.bind(new InetSocketAddress(local, udpPort));
		final ServerSocket listening = serverSocket;
		final DatagramSocket discovery = udpSocket;
		daemon("imserver-accept", () -> accept(listening));
		daemon("imserver-udp", () -> discover(discovery));
	}

	/** Closes the sockets and every connection, so a fresh server can take the ports. */
	public synchronized void stop() {
		close(serverSocket);
		if (udpSocket != null) {
			udpSocket.close();
		}
		for (Conn conn : new ArrayList<>(conns)) {
			conn.close();
		}
		conns.clear();
	}

	public int getTcpPort() {
		return serverSocket.getLocalPort();
	}

	public int getUdpPort() {
		return udpSocket.getLocalPort();
	}

	// ---- operator methods ----

	/** Pushes a system message (35100) to the user, at once or when the user is next online. Returns its id, 0 for an unknown user. */
	public synchronized long sendSystemMessage(String customUserId, String text) {
		ImStore.Account to = store.account(customUserId);
		if (to == null) {
			return 0;
		}
		ImStore.Message message = store.addMessage(0, to.uid, false);
		try {
			deliver(to, PUSH_SYSTEM_MESSAGE, new JSONObject().put("touid", to.uid).put("sendtime", message.sendTime)
					.put("msgcontent", text).put("systemmsgid", message.id));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return message.id;
	}

	/** Closes the user's connection as a network loss would. Returns false when the user is not online. */
	public synchronized boolean dropConnection(String customUserId) {
		ImStore.Account account = store.account(customUserId);
		if (account == null || account.conn == null) {
			return false;
		}
		Conn conn = account.conn;
		account.conn = null;
		conn.user = null;
		conn.close();
		return true;
	}

	/** Sends a text (msgtype 0) from one user to another as if the first had sent 30101. Returns its id, 0 for an unknown user. */
	public synchronized long sendUserText(String fromCustomUserId, String toCustomUserId, String text) {
		ImStore.Account from = store.account(fromCustomUserId);
		ImStore.Account to = store.account(toCustomUserId);
		if (from == null || to == null) {
			return 0;
		}
		try {
			return sendUserMessage(from, to, MSG_NORMAL, text).id;
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Off, hellos (10100) go unanswered, as from a server that stopped responding. */
	public synchronized void setAnswerHellos(boolean answer) {
		answerHellos = answer;
	}

	/** Whether the receiver acknowledged the message (30200/30201/30202). */
	public synchronized boolean isAcknowledged(long messageId) {
		ImStore.Message message = store.message(messageId);
		return message != null && message.acknowledged;
	}

	// ---- network ----

	private static void daemon(String name, Runnable body) {
		Thread thread = new Thread(body, name);
		thread.setDaemon(true);
		thread.start();
	}

	private static void close(java.io.Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ignored) {
			// closing anyway
		}
	}

	private void accept(ServerSocket listening) {
		while (!listening.isClosed()) {
			try {
				Socket socket = listening.accept();
				Conn conn = new Conn(socket);
				synchronized (this) {
					// stop() may have run while this connection was being accepted.
					if (listening.isClosed()) {
						conn.close();
						return;
					}
					conns.add(conn);
				}
				daemon("imserver-conn-" + socket.getPort(), conn);
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Answers each UdpDiscoverThread datagram (bytes 2-3 "UE") with the TCP address. */
	private void discover(DatagramSocket socket) {
		byte[] buffer = new byte[1024];
		while (!socket.isClosed()) {
			try {
				DatagramPacket request = new DatagramPacket(buffer, buffer.length);
				socket.receive(request);
				if (request.getLength() < 4 || buffer[2] != 'U' || buffer[3] != 'E') {
					continue;
				}
				JSONObject reply = new JSONObject().put("ips", new JSONArray().put("127.0.0.1:" + getTcpPort()));
				byte[] data = reply.toString().getBytes(StandardCharsets.UTF_8);
				socket.send(new DatagramPacket(data, data.length, request.getSocketAddress()));
			} catch (IOException | JSONException e) {
				return;
			}
		}
	}

	/** Frame: bytes 2-19 of the request (or a push header), the code in 20-23, the length in 0-1. */
	static byte[] frame(byte[] head, int code, JSONObject body) {
		byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
		byte[] frame = new byte[24 + data.length];
		System.arraycopy(head, 2, frame, 2, 18);
		frame[0] = (byte) (frame.length >> 8);
		frame[1] = (byte) frame.length;
		frame[20] = (byte) (code >> 24);
		frame[21] = (byte) (code >> 16);
		frame[22] = (byte) (code >> 8);
		frame[23] = (byte) code;
		System.arraycopy(data, 0, frame, 24, data.length);
		return frame;
	}

	/** A push header: cmd, version 1, seq 0, the time in seconds, unique id 0. */
	static byte[] pushHead(int cmd) {
		long now = System.currentTimeMillis() / 1000;
		byte[] head = new byte[24];
		head[2] = (byte) (cmd >> 8);
		head[3] = (byte) cmd;
		head[5] = 1;
		head[8] = (byte) (now >> 24);
		head[9] = (byte) (now >> 16);
		head[10] = (byte) (now >> 8);
		head[11] = (byte) now;
		return head;
	}

	/** One client connection: reads whole frames however the stream splits them, and answers each. */
	final class Conn implements Runnable {
		private final Socket socket;
		private final OutputStream out;
		/** The account logged in on this connection, or null. */
		ImStore.Account user;

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				byte[] head = new byte[24];
				while (true) {
					in.readFully(head);
					int length = ((head[0] & 0xff) << 8) | (head[1] & 0xff);
					// A body over 2024 bytes leaves the length 0 and only the header is sent.
					if (length == 0) {
						length = 24;
					}
					if (length < 24) {
						break;
					}
					byte[] body = new byte[length - 24];
					in.readFully(body);
					int cmd = ((head[2] & 0xff) << 8) | (head[3] & 0xff);
					handle(this, head, cmd, new String(body, StandardCharsets.UTF_8));
				}
			} catch (IOException e) {
				// the client closed or the connection was dropped
			} finally {
				close();
				synchronized (ImServer.this) {
					if (user != null && user.conn == this) {
						user.conn = null;
					}
					user = null;
					conns.remove(this);
				}
			}
		}

		boolean write(byte[] frame) {
			try {
				synchronized (out) {
					out.write(frame);
					out.flush();
				}
				return true;
			} catch (IOException e) {
				close();
				return false;
			}
		}

		void close() {
			ImServer.close(socket);
		}
	}

	/** A refused request: its result code and the text put in the reply body. */
	static final class Refusal extends RuntimeException {
		final int code;

		Refusal(int code, String text) {
			super(text);
			this.code = code;
		}
	}

	private void handle(Conn conn, byte[] head, int cmd, String text) {
		synchronized (this) {
			if (cmd == 10100 && !answerHellos) {
				return;
			}
			JSONObject reply;
			int code = OK;
			try {
				reply = answer(conn, cmd, new JSONObject(text.isEmpty() ? "{}" : text));
			} catch (Refusal refusal) {
				code = refusal.code;
				reply = errorBody(refusal.getMessage());
			} catch (JSONException e) {
				code = BAD_REQUEST;
				reply = errorBody("Bad request: " + e.getMessage());
			}
			System.out.println("imserver: " + cmd + " from " + (conn.user == null ? "-" : conn.user.cid) + " -> " + code);
			conn.write(frame(head, code, reply));
			if (conn.user != null) {
				flushHeld(conn.user);
			}
		}
	}

	private static JSONObject errorBody(String text) {
		try {
			return new JSONObject().put("error", text);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	private JSONObject answer(Conn conn, int cmd, JSONObject req)throws JSONException {
		switch (cmd) {
			case 10100:
				return new JSONObject();
			case 10101:
				return register(conn, req);
			case 10102:
				return login(conn, req);
			case 10111:
				return pureLogin(conn, req);
			default:
				break;
		}
		ImStore.Account me = conn.user;
		if (me == null) {
			throw new Refusal(NOT_LOGGED_IN, "Not logged in");
		}
		switch (cmd) {
			case 10104:
				return setInfo(me, req);
			case 10105:
				return getInfo(req);
			case 10106:
				return getUids(req);
			case 30101:
				return sendMessage(me, req);
			case 30102:
				return sendTeamMessage(me, req);
			case 30200:
				return acknowledge(me, req.getLong("systemmsgid"), 0, false);
			case 30201:
				return acknowledge(me, req.getLong("msgid"), req.getLong("uid"), false);
			case 30202:
				return acknowledge(me, req.getLong("msgid"), req.getLong("teamid"), true);
			case 40001:
				return around(me, req);
			case 50001:
				return createTeam(me, req);
			case 50002:
				return deleteTeam(me, req);
			case 50011:
				return teamInfo(req);
			case 50012:
				return teamIds(me, req);
			case 50021:
				return setTeamInfo(me, req);
			case 50022:
				return addMember(me, req);
			case 50023:
				return removeMember(me, req);
			case 50024:
				return members(req);
			case 50025:
				return addToList(me, req);
			case 50026:
				return removeFromList(me, req);
			case 50027:
				return getList(me, req);
			default:
				throw new Refusal(BAD_REQUEST, "Unknown command " + cmd);
		}
	}

	// ---- users ----

	private ImStore.Account user(long uid) {
		ImStore.Account account = store.account(uid);
		if (account == null) {
			throw new Refusal(NO_SUCH_USER, "No such user: " + uid);
		}
		return account;
	}

	private ImStore.Account user(String cid) {
		ImStore.Account account = store.account(cid);
		if (account == null) {
			throw new Refusal(NO_SUCH_USER, "No such user: " + cid);
		}
		return account;
	}

	private JSONObject register(Conn conn, JSONObject req)throws JSONException {
		String cid = req.getString("cid");
		if (store.account(cid) != null) {
			throw new Refusal(CID_EXISTS, "CustomUserID already exists");
		}
		return logIn(conn, store.addAccount(cid, req.getString("password")));
	}

	private JSONObject login(Conn conn, JSONObject req)throws JSONException {
		ImStore.Account account = user(req.getLong("uid"));
		if (!account.cid.equals(req.getString("cid"))) {
			throw new Refusal(NO_SUCH_USER, "No such user: " + req.getString("cid"));
		}
		return checkPassword(conn, account, req);
	}

	/** Log in by cid; login 0 (register) creates an unknown cid, login 1 refuses it. */
	private JSONObject pureLogin(Conn conn, JSONObject req)throws JSONException {
		String cid = req.getString("cid");
		ImStore.Account account = store.account(cid);
		if (account == null && req.getInt("login") == 0) {
			return logIn(conn, store.addAccount(cid, req.getString("password")));
		}
		return checkPassword(conn, user(cid), req);
	}

	private JSONObject checkPassword(Conn conn, ImStore.Account account, JSONObject req)throws JSONException {
		if (!account.password.equals(req.getString("password"))) {
			throw new Refusal(WRONG_PASSWORD, "Wrong Password");
		}
		return logIn(conn, account);
	}

	/** Binds the account to the connection; a connection the account was on gets the conflict push. */
	private JSONObject logIn(Conn conn, ImStore.Account account)throws JSONException {
		if (account.conn != null && account.conn != conn) {
			Conn old = account.conn;
			old.user = null;
			old.write(frame(pushHead(PUSH_LOGIN_CONFLICT), OK, new JSONObject()));
		}
		if (conn.user != null && conn.user != account) {
			conn.user.conn = null;
		}
		account.conn = conn;
		conn.user = account;
		return new JSONObject().put("uid", account.uid).put("sid", store.newSid());
	}

	private JSONObject setInfo(ImStore.Account me, JSONObject req) {
		if (!req.has("baseinfo") && !req.has("exinfo")) {
			throw new Refusal(BAD_REQUEST, "Nothing to set");
		}
		me.baseInfo = req.optString("baseinfo", me.baseInfo);
		me.exInfo = req.optString("exinfo", me.exInfo);
		return new JSONObject();
	}

	private JSONObject getInfo(JSONObject req)throws JSONException {
		JSONArray uids = req.getJSONArray("uidlist");
		JSONArray properties = req.getJSONArray("propertylist");
		JSONArray infos = new JSONArray();
		for (int i = 0; i < uids.length(); i++) {
			ImStore.Account account = user(uids.getLong(i));
			JSONObject info = new JSONObject().put("uid", account.uid);
			for (int p = 0; p < properties.length(); p++) {
				String property = properties.getString(p);
				if (property.equals("cid")) {
					info.put("cid", account.cid);
				} else if (property.equals("baseinfo")) {
					info.put("baseinfo", account.baseInfo);
				} else if (property.equals("exinfo")) {
					info.put("exinfo", account.exInfo);
				}
			}
			infos.put(info);
		}
		return new JSONObject().put("infolist", infos);
	}

	private JSONObject getUids(JSONObject req)throws JSONException {
		JSONArray cids = req.getJSONArray("cidlist");
		JSONArray uids = new JSONArray();
		for (int i = 0; i < cids.length(); i++) {
			uids.put(user(cids.getString(i)).uid);
		}
		return new JSONObject().put("uidlist", uids);
	}

	// ---- messages ----

	/** Pushes at once to an online user; otherwise holds the push until the user is next online. */
	private void deliver(ImStore.Account to, int cmd, JSONObject body) {
		to.held.add(new ImStore.Push(cmd, body));
		flushHeld(to);
	}

	private void flushHeld(ImStore.Account account) {
		while (!account.held.isEmpty() && account.conn != null) {
			ImStore.Push push = account.held.get(0);
			if (!account.conn.write(frame(pushHead(push.cmd), OK, push.body))) {
				return;
			}
			account.held.remove(0);
		}
	}

	private JSONObject sendMessage(ImStore.Account me, JSONObject req)throws JSONException {
		ImStore.Account to = user(req.getLong("touid"));
		ImStore.Message message = sendUserMessage(me, to, req.getInt("msgtype"), req.getString("msgcontent"));
		return new JSONObject().put("msgid", message.id).put("sendtime", message.sendTime);
	}

	/** Relays a user message unless the receiver blacklisted the sender; an agree (11) makes the two friends. */
	private ImStore.Message sendUserMessage(ImStore.Account from, ImStore.Account to, int type, String content)throws JSONException {
		ImStore.Message message = store.addMessage(from.uid, to.uid, false);
		if (to.blacklist.contains(from.uid)) {
			return message;
		}
		if (type == MSG_AGREE_TO_FRIEND_REQUEST) {
			from.friends.add(to.uid);
			to.friends.add(from.uid);
		}
		deliver(to, PUSH_USER_MESSAGE, new JSONObject().put("msgid", message.id).put("fromuid", from.uid)
				.put("touid", to.uid).put("msgtype", type).put("msgcontent", content).put("sendtime", message.sendTime));
		return message;
	}

	/** 30200/30201/30202: the message must be one sent to this user (or to a team it is in). */
	private JSONObject acknowledge(ImStore.Account me, long msgId, long fromOrTeam, boolean team) {
		ImStore.Message message = store.message(msgId);
		boolean known = message != null && message.toTeam == team && (team
				? message.toId == fromOrTeam
				: message.toId == me.uid && message.fromUid == fromOrTeam);
		if (!known) {
			throw new Refusal(BAD_REQUEST, "No such message: " + msgId);
		}
		message.acknowledged = true;
		return new JSONObject();
	}

	// ---- users around ----

	/** Stores the position and answers the other located users, nearest first, 28 a page. */
	private JSONObject around(ImStore.Account me, JSONObject req)throws JSONException {
		me.xPos = req.getDouble("xpos");
		me.yPos = req.getDouble("ypos");
		me.located = true;
		List<ImStore.Account> others = new ArrayList<>();
		for (ImStore.Account account : store.accounts()) {
			if (account.located && account != me) {
				others.add(account);
			}
		}
		others.sort(Comparator.comparingDouble(a -> Math.hypot(a.xPos - me.xPos, a.yPos - me.yPos)));
		JSONArray users = new JSONArray();
		int first = req.optInt("page", 0) * AROUND_PAGE_SIZE;
		for (int i = first; i < others.size() && i < first + AROUND_PAGE_SIZE; i++) {
			ImStore.Account account = others.get(i);
			users.put(new JSONObject().put("uid", account.uid).put("cid", account.cid)
					.put("xpos", account.xPos).put("ypos", account.yPos));
		}
		return new JSONObject().put("userlist", users);
	}

	// ---- relations ----

	private Set<Long> list(ImStore.Account me, JSONObject req)throws JSONException {
		int type = req.getInt("type");
		if (type == LIST_FRIENDS) {
			return me.friends;
		}
		if (type == LIST_BLACKLIST) {
			return me.blacklist;
		}
		throw new Refusal(BAD_REQUEST, "No such list type: " + type);
	}

	/** Friends are mutual; moving a user to the blacklist ends the friendship. */
	private JSONObject addToList(ImStore.Account me, JSONObject req)throws JSONException {
		ImStore.Account other = user(req.getLong("uid"));
		list(me, req).add(other.uid);
		if (req.getInt("type") == LIST_FRIENDS) {
			other.friends.add(me.uid);
		} else {
			me.friends.remove(other.uid);
			other.friends.remove(me.uid);
		}
		return new JSONObject();
	}

	private JSONObject removeFromList(ImStore.Account me, JSONObject req)throws JSONException {
		ImStore.Account other = user(req.getLong("uid"));
		list(me, req).remove(other.uid);
		if (req.getInt("type") == LIST_FRIENDS) {
			other.friends.remove(me.uid);
		}
		return new JSONObject();
	}

	private JSONObject getList(ImStore.Account me, JSONObject req)throws JSONException {
		return new JSONObject().put("uidlist", new JSONArray(list(me, req)));
	}

	// ---- groups (teams) ----

	private ImStore.Team team(long id) {
		ImStore.Team team = store.team(id);
		if (team == null) {
			throw new Refusal(NO_SUCH_TEAM, "No such group: " + id);
		}
		return team;
	}

	private ImStore.Team ownTeam(ImStore.Account me, JSONObject req)throws JSONException {
		ImStore.Team team = team(req.getLong("teamid"));
		if (team.ownerId != me.uid) {
			throw new Refusal(NOT_ALLOWED, "Not the group's owner");
		}
		return team;
	}

	private JSONObject createTeam(ImStore.Account me, JSONObject req)throws JSONException {
		ImStore.Team team = store.addTeam(req.getInt("teamtype"), req.getString("teamname"), me.uid);
		return new JSONObject().put("teamid", team.id);
	}

	private JSONObject deleteTeam(ImStore.Account me, JSONObject req) throws JSONException {
		store.removeTeam(ownTeam(me, req).id);
		return new JSONObject();
	}

	private JSONObject teamInfo(JSONObject req)throws JSONException {
		JSONArray ids = req.getJSONArray("teamidlist");
		JSONArray infos = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			ImStore.Team team = team(ids.getLong(i));
			infos.put(new JSONObject().put("teamid", team.id).put("teamtype", team.type).put("teamname", team.name)
					.put("uid", team.ownerId).put("coreinfo", team.coreInfo).put("exinfo", team.exInfo)
					.put("maxcount", ImStore.MAX_MEMBERS));
		}
		return new JSONObject().put("teaminfolist", infos);
	}

	private JSONObject teamIds(ImStore.Account me, JSONObject req)throws JSONException {
		JSONArray ids = new JSONArray();
		for (ImStore.Team team : store.teamsOf(req.optLong("uid", me.uid))) {
			ids.put(team.id);
		}
		return new JSONObject().put("teamidlist", ids);
	}

	private JSONObject setTeamInfo(ImStore.Account me, JSONObject req) throws JSONException {
		ImStore.Team team = ownTeam(me, req);
		team.name = req.optString("teamname", team.name);
		team.exInfo = req.optString("exinfo", team.exInfo);
		return new JSONObject();
	}

	/** The owner adds a user; a user may also join by adding itself. */
	private JSONObject addMember(ImStore.Account me, JSONObject req)throws JSONException {
		ImStore.Team team = team(req.getLong("teamid"));
		ImStore.Account member = user(req.getLong("uid"));
		if (team.ownerId != me.uid && member != me) {
			throw new Refusal(NOT_ALLOWED, "Not the group's owner");
		}
		if (!team.members.contains(member.uid) && team.members.size() >= ImStore.MAX_MEMBERS) {
			throw new Refusal(NOT_ALLOWED, "The group is full");
		}
		team.members.add(member.uid);
		team.formerMembers.remove(member.uid);
		return new JSONObject();
	}

	/** The owner removes another member; a member other than the owner may remove itself (quit). */
	private JSONObject removeMember(ImStore.Account me, JSONObject req)throws JSONException {
		ImStore.Team team = team(req.getLong("teamid"));
		ImStore.Account member = user(req.getLong("uid"));
		boolean allowed = member == me ? team.ownerId != me.uid : team.ownerId == me.uid && member.uid != me.uid;
		if (!allowed) {
			throw new Refusal(NOT_ALLOWED, "Not allowed to remove this member");
		}
		if (team.members.remove(member.uid)) {
			team.formerMembers.add(member.uid);
		}
		return new JSONObject();
	}

	private JSONObject members(JSONObject req)throws JSONException {
		return new JSONObject().put("members", new JSONArray(team(req.getLong("teamid")).members));
	}

	/** Relays to the other members; a member that was just removed may still send (its notice). */
	private JSONObject sendTeamMessage(ImStore.Account me, JSONObject req)throws JSONException {
		ImStore.Team team = team(req.getLong("toteamid"));
		if (!team.members.contains(me.uid) && !team.formerMembers.contains(me.uid)) {
			throw new Refusal(NOT_ALLOWED, "Not a member of the group");
		}
		ImStore.Message message = store.addMessage(me.uid, team.id, true);
		JSONObject push = new JSONObject().put("msgid", message.id).put("fromuid", me.uid).put("toteamid", team.id)
				.put("msgtype", req.getInt("msgtype")).put("msgcontent", req.getString("msgcontent"))
				.put("sendtime", message.sendTime);
		for (long uid : team.members) {
			if (uid != me.uid) {
				deliver(store.account(uid), PUSH_TEAM_MESSAGE, push);
			}
		}
		return new JSONObject().put("msgid", message.id).put("sendtime", message.sendTime);
	}

	// ---- on its own ----

	/**
	 * Runs the server on its own: {@code ImServer [tcpPort udpPort]}. Console commands:
	 * {@code system <customUserId> <text>}, {@code text <fromCustomUserId> <toCustomUserId> <text>},
	 * {@code drop <customUserId>}, {@code quit}.
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
		ImServer server = args.length >= 2 ? new ImServer(Integer.parseInt(args[0]), Integer.parseInt(args[1])) : new ImServer();
		server.start();
		System.out.println("imserver: TCP 127.0.0.1:" + server.getTcpPort() + ", UDP 127.0.0.1:" + server.getUdpPort());
		System.out.println("imserver: commands: system <cid> <text> | text <fromCid> <toCid> <text> | drop <cid> | quit");
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = console.readLine()) != null;) {
			String[] words = line.trim().split("\\s+", 2);
			String rest = words.length > 1 ? words[1] : "";
			if (words[0].equals("quit")) {
				server.stop();
				return;
			} else if (words[0].equals("system") && rest.contains(" ")) {
				String[] parts = rest.split("\\s+", 2);
				System.out.println("imserver: system message id " + server.sendSystemMessage(parts[0], parts[1]));
			} else if (words[0].equals("text") && rest.split("\\s+", 3).length == 3) {
				String[] parts = rest.split("\\s+", 3);
				System.out.println("imserver: message id " + server.sendUserText(parts[0], parts[1], parts[2]));
			} else if (words[0].equals("drop")) {
				System.out.println("imserver: dropped " + server.dropConnection(rest));
			} else if (!line.isBlank()) {
				System.out.println("imserver: unknown command: " + line);
			}
		}
		// The console closed (for example run in the background): keep serving.
		Thread.currentThread().join();
	}
}
