/*
 * Stand-in for the IM server's storage: accounts, the positions users report, friend lists and
 * blacklists, sent messages, pushes held for offline users, and groups (teams). Memory only;
 * ImServer answers every command from what this holds.
 */
package imserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class ImStore {

	static final int MAX_MEMBERS = 200;

	static final class Account {
		final long uid;
		final String cid;
		/** Kept as the client sends it: the md5 hex of the password. */
		final String password;
		String baseInfo = "";
		String exInfo = "";
		final Set<Long> friends = new LinkedHashSet<>();
		final Set<Long> blacklist = new LinkedHashSet<>();
		boolean located;
		double xPos;
		double yPos;
		/** Pushes waiting for the user to come online, oldest first. */
		final List<Push> held = new ArrayList<>();
		/** The connection the user is logged in on, or null when offline. */
		ImServer.Conn conn;

		Account(long uid, String cid, String password) {
			this.uid = uid;
			this.cid = cid;
			this.password = password;
		}
	}

	static final class Push {
		final int cmd;
		final JSONObject body;

		Push(int cmd, JSONObject body) {
			this.cmd = cmd;
			this.body = body;
		}
	}

	static final class Team {
		final long id;
		final int type;
		String name;
		final long ownerId;
		String coreInfo = "";
		/** Base64 text as the client sends it (the group's custom info). */
		String exInfo = "";
		final Set<Long> members = new LinkedHashSet<>();
		/** Removed or quit members; a member that was just removed still sends its notice. */
		final Set<Long> formerMembers = new LinkedHashSet<>();

		Team(long id, int type, String name, long ownerId) {
			this.id = id;
			this.type = type;
			this.name = name;
			this.ownerId = ownerId;
		}
	}

	/** A sent message: system (fromUid 0), user to user, or to a team (toId is then the team). */
	static final class Message {
		final long id;
		final long fromUid;
		final long toId;
		final boolean toTeam;
		final long sendTime = System.currentTimeMillis() / 1000;
		boolean acknowledged;

		Message(long id, long fromUid, long toId, boolean toTeam) {
			this.id = id;
			this.fromUid = fromUid;
			this.toId = toId;
			this.toTeam = toTeam;
		}
	}

	private final Map<Long, Account> byUid = new LinkedHashMap<>();
	private final Map<String, Account> byCid = new HashMap<>();
	private final Map<Long, Team> teams = new LinkedHashMap<>();
	private final Map<Long, Message> messages = new HashMap<>();
	private long lastUid = (1L << 31) - 1;
	private long lastSid;
	private long lastMessageId;
	private long lastTeamId = 0xff;

	Account account(long uid) {
		return byUid.get(uid);
	}

	Account account(String cid) {
		return byCid.get(cid);
	}

	List<Account> accounts() {
		return new ArrayList<>(byUid.values());
	}

	Account addAccount(String cid, String password) {
		Account account = new Account(++lastUid, cid, password);
		byUid.put(account.uid, account);
		byCid.put(cid, account);
		return account;
	}

	long newSid() {
		return ++lastSid;
	}

	Message addMessage(long fromUid, long toId, boolean toTeam) {
		Message message = new Message(++lastMessageId, fromUid, toId, toTeam);
		messages.put(message.id, message);
		return message;
	}

	Message message(long id) {
		return messages.get(id);
	}

	Team team(long id) {
		return teams.get(id);
	}

	Team addTeam(int type, String name, long ownerId) {
		Team team = new Team(++lastTeamId, type, name, ownerId);
		team.members.add(ownerId);
		teams.put(team.id, team);
		return team;
	}

	void removeTeam(long id) {
		teams.remove(id);
	}

	List<Team> teamsOf(long uid) {
		List<Team> result = new ArrayList<>();
		for (Team team : teams.values()) {
			if (team.members.contains(uid)) {
				result.add(team);
			}
		}
		return result;
	}
}
