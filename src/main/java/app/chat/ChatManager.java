package app.chat;

import java.util.ArrayList;

import app.util.PersistentData;

/**
 * The server addresses the connection uses: the resolved server-info and IM addresses, the last
 * host connected to and the list the server-info service sent. Written on the handler thread and
 * kept on disk.
 */
public final class ChatManager extends PersistentData {
	public String sisAddress = "";
	public String imAddress = "";
	public String connectedHost = "";
	public ArrayList<String> ipList = new ArrayList<String>();

	private static ChatManager instance;

	private ChatManager() {
		internalName = "ICM";
	}

	public static ChatManager getInstance() {
		// The instance is created lazily on first use. A direct call to initialize replaces any
		// existing instance with a fresh one loaded from disk.
		if (instance == null) {
			initialize();
		}
		return instance;
	}

	public static void initialize() {
		instance = new ChatManager();
		instance.load();
	}
}
