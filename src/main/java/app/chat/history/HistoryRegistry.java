/*
 * Caches one chat history and one custom history per peer name for the logged-in user, in a lazily
 * created process-wide instance. Each getter scans its list and returns the entry whose ownerName
 * matches. If there is none, it builds, loads and appends a new one. A list is emptied as soon as
 * an entry with another owner uid is met, and every entry's uid is checked before its name, so a
 * getter never returns a history of a previous user.
 */
package app.chat.history;

import am.open.chat.emotion.EmojiTextLoader;
import im.user.LoginSession;

import java.util.ArrayList;
import java.util.Iterator;

public final class HistoryRegistry {
	private static volatile HistoryRegistry instance;

	private ArrayList chatHistories;
	private ArrayList customHistories;

	private HistoryRegistry() {
		chatHistories = new ArrayList();
		customHistories = new ArrayList();
	}

	public static HistoryRegistry getInstance() {
		if (instance == null) {
			synchronized (HistoryRegistry.class) {
				if (instance == null) {
					instance = new HistoryRegistry();
				}
			}
		}
		return instance;
	}

	/**
	 * Drops the cached histories when they belong to another uid (another user logged in since).
	 */
	public final UserChatHistory getChatHistory(String ownerName) {
		Iterator iterator = chatHistories.iterator();
		while (iterator.hasNext()) {
			UserChatHistory history = (UserChatHistory) iterator.next();
			if (history.ownerUid != LoginSession.getInstance().getUserId()) {
				chatHistories.clear();
				break;
			} else if (history.ownerName.equals(ownerName)) {
				return history;
			}
		}

		UserChatHistory history = new UserChatHistory();
		// ownerName must be set before load, because UserChatHistory.isEnabled builds the storage
		// path from it and refuses an empty name.
		history.ownerName = ownerName;
		history.load();

		chatHistories.add(history);
		return history;
	}

	public final UserCustomHistory getCustomHistory(String ownerName) {
		Iterator iterator = customHistories.iterator();
		while (iterator.hasNext()) {
			UserCustomHistory history = (UserCustomHistory) iterator.next();
			if (history.ownerUid != LoginSession.getInstance().getUserId()) {
				customHistories.clear();
				break;
			} else if (history.ownerName.equals(ownerName)) {
				return history;
			}
		}

		UserCustomHistory history = new UserCustomHistory();
        history.ownerName = ownerName;
        history.load();

        customHistories.add(history);
		return history;
	}
}
