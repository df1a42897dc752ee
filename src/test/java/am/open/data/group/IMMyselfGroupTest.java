/*
 * Tests the group jobs through IMMyselfGroup: the sync at login, create, add, remove, quit,
 * delete, group texts, refused calls, and the events a member hears from an owner. logIn installs
 * fresh listeners that record into events, logs the SDK user in, and waits for the group sync.
 * WirePeer objects play the other users: they send commands over the socket, and the tests read
 * the server's replies and the pushes they get. On the facade side a group id is the server's
 * numeric team id written in hex; hex and Codec.parseHexLong convert between the two. call runs
 * one facade call chosen by name, and groupWith sets up a group that already holds a peer.
 */
package am.open.data.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import am.open.data.IMMyself;
import am.open.data.IMMyselfTest;
import am.open.data.IMMyselfTest.Outcome;
import am.open.data.WirePeer;
import app.util.Codec;
import imserver.ImServer;

/** The group jobs, from IMMyselfGroup, against the IM server stand-in; a WirePeer plays the other user. */
@RunWith(RobolectricTestRunner.class)
public class IMMyselfGroupTest {
	static ImServer server;
	/** Every callback of the group listeners, as "name:args". */
	final List<String> events = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void startServer() throws Exception {
		server = IMMyselfTest.startImServer();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	boolean await(String event) throws InterruptedException {
		// True once the exact string has been recorded, or false after 20 s.
		return IMMyselfTest.await(() -> events.contains(event));
	}

	/** Registers (or logs in) the SDK user and waits for the group sync. */
	void logIn(String cid) throws Exception {
		// Cleared so a second logIn in the same test waits for a new "initialized" rather than the
		// earlier one.
		events.clear();
		// Listeners are installed again on each logIn, so they write into this test instance's
		// events list and replace those of any earlier test.
		IMMyselfGroup.setOnGroupEventListener(new IMMyselfGroup.OnGroupEventListener() {
			public void onInitialized() {
				events.add("initialized");
			}

			public void onGroupNameUpdated(String name, String groupId, long time) {
				events.add("name:" + name);
			}

			public void onCustomGroupInfoUpdated(String info, String groupId, long time) {
				events.add("info:" + info);
			}

			public void onGroupMemberUpdated(ArrayList members, String groupId, long time) {
				events.add("members:" + groupId + members);
			}

			public void onAddedToGroup(String groupId, long time) {
				events.add("added:" + groupId);
			}

			public void onRemovedFromGroup(String groupId, String admin, long time) {
				events.add("removed:" + groupId + ":" + admin);
			}

			public void onGroupDeletedByUser(String groupId, String admin, long time) {
				events.add("deleted:" + groupId + ":" + admin);
			}
		});
		IMMyselfGroup.setOnGroupMessageListener(new IMMyselfGroup.OnGroupMessageListener() {
			public void onReceiveText(String text, String groupId, String from, long time) {
				events.add("text:" + text + ":" + groupId + ":" + from);
			}

			public void onReceiveCustomMessage(String text, String groupId, String from, long time) {
				events.add("custom:" + text);
			}
		});
		IMMyselfTest.initFresh(cid, "pw1");
		assertEquals("ok", IMMyselfTest.login(false));
		// Group sync finishes after login, so it is awaited before the flag is checked.
		assertTrue(await("initialized"));
		assertTrue(IMMyselfGroup.isInitialized());
	}

	static String hex(long teamId) {
		// Facade group id from a team id, e.g. 255 gives "ff".
		return Long.toHexString(teamId);
	}

	static long createdBy(WirePeer owner, String name) throws Exception {
		// Returns the new team's numeric id from the reply.
		return owner.call(50001, new JSONObject().put("teamtype", 1).put("teamname", name)).getLong("teamid");
	}

	String createGroup(String name) throws Exception {
		Outcome o = new Outcome();
		IMMyselfGroup.createGroup(name, o);
		String got = o.await();
		// The outcome is the failure message, so an error shows up as text; the part after "ok:"
		// is the new group id.
		assertTrue(got, got.startsWith("ok:"));
		return got.substring(3);
	}

	@Test
	public void loginSyncsTheGroupsTheServerHolds() throws Exception {
		logIn("sync1");
		assertEquals(new ArrayList<Object>(), IMMyselfGroup.getMyGroupList());
		IMMyself.logout();
		WirePeer owner = new WirePeer("syncowner");
		long team = createdBy(owner, "club");
		// The info is sent base64-encoded, and the facade returns it decoded as "rules" below.
		owner.call(50021, new JSONObject().put("teamid", team).put("exinfo", Codec.base64Encode("rules")));
		owner.teamCall(50022, team, "sync1");
		// This second login must pick up, through the sync, the group built while the user was
		// offline.
		logIn("sync1");
		String id = hex(team);
		assertEquals(Arrays.asList(id), IMMyselfGroup.getMyGroupList());
		assertEquals(new ArrayList<Object>(), IMMyselfGroup.getMyOwnGroupIDList());
		assertTrue(IMMyselfGroup.isGroupInMyList(id));
		assertFalse(IMMyselfGroup.isMyOwnGroup(id));
		IMGroupInfo info = IMSDKGroup.getGroupInfo(id);
		assertEquals(id, info.getGroupID());
		assertEquals("club", info.getGroupName());
		assertEquals("rules", info.getCustomGroupInfo());
		assertEquals("syncowner", info.getOwnerCustomUserID());
		// Members are listed owner first, then the added member.
		assertEquals(Arrays.asList("syncowner", "sync1"), info.getMemberList());
		owner.close();
	}

	@Test
	public void createGroupMakesMeOwnerAndMember() throws Exception {
		logIn("create1");
		String id = createGroup("mine");
		assertEquals(Arrays.asList(id), IMMyselfGroup.getMyGroupList());
		assertEquals(Arrays.asList(id), IMMyselfGroup.getMyOwnGroupIDList());
		assertTrue(IMMyselfGroup.isMyOwnGroup(id));
		assertEquals(Arrays.asList("create1"), IMSDKGroup.getGroupInfo(id).getMemberList());
		assertEquals("mine", IMSDKGroup.getGroupInfo(id).getGroupName());
		WirePeer peer = new WirePeer("createpeer");
		// Reads the group back from the server through the peer; the reply's uid must be the
		// creator's.
		JSONObject held = peer.call(50011, new JSONObject().put("teamidlist", new JSONArray().put(Codec.parseHexLong(id)))).getJSONArray("teaminfolist").getJSONObject(0);
		assertEquals(peer.uidOf("create1"), held.getLong("uid"));
		assertEquals("[" + peer.uidOf("create1") + "]", serverMembers(peer, id));
		peer.close();
	}

	/** One facade call on the group; arg is the member, or the text to send. */
	String call(String what, String arg, String id) throws Exception {
		Outcome o = new Outcome();
		// Each name makes one call; an unknown name makes none, and await then returns "no answer"
		// after 20 s.
		if (what.equals("add")) IMMyselfGroup.addMemeber(arg, id, o);
		if (what.equals("remove")) IMMyselfGroup.removeMember(arg, id, o);
		if (what.equals("quit")) IMMyselfGroup.quitGroup(id, o);
		if (what.equals("delete")) IMMyselfGroup.deleteGroup(id, o);
		if (what.equals("text")) IMMyselfGroup.sendText(arg, id, o);
		return o.await();
	}

	/** Logs the SDK user in, who creates a group and adds the peer; returns the group id. */
	String groupWith(WirePeer peer, String me) throws Exception {
		logIn(me);
		String id = createGroup("team");
		assertEquals("ok", call("add", peer.cid, id));
		return id;
	}

	static void assertRefused(String error, String got) {
		assertEquals(error, got);
		// A refusal must come both through the listener and as the module's last error.
		assertEquals(error, IMMyselfGroup.getLastError());
	}

	static String serverMembers(WirePeer peer, String id) throws Exception {
		// With a null id teamCall sends just the team id, and the members come back as a JSON
		// array of uids, e.g. "[12,34]".
		return peer.teamCall(50024, Codec.parseHexLong(id), null).getJSONArray("members").toString();
	}

	static JSONObject awaitPush(WirePeer peer, int cmd, int msgType) throws InterruptedException {
		// Waits up to 20 s, then fails with a message naming the command and message type if
		// nothing came.
		IMMyselfTest.await(() -> peer.pushed(cmd, msgType) != null);
		assertNotNull(cmd + "/" + msgType + " not pushed", peer.pushed(cmd, msgType));
		return peer.pushed(cmd, msgType);
	}

	@Test
	public void ownerAddsAndRemovesMembers() throws Exception {
		WirePeer peer = new WirePeer("addpeer");
		logIn("adder");
		String id = createGroup("team");
		// The SDK user's uid, looked up through the peer to compare with the server's member list.
		long me = peer.uidOf("adder");
		assertEquals("ok", call("add", "addpeer", id));
		assertEquals(Arrays.asList("adder", "addpeer"), IMSDKGroup.getGroupInfo(id).getMemberList());
		assertEquals("[" + me + "," + peer.uid + "]", serverMembers(peer, id));
		// The peer gets two pushes: one whose content is the group id and one whose content is its
		// own id.
		assertEquals(id, awaitPush(peer, 35101, 31).getString("msgcontent"));
		assertEquals("addpeer", awaitPush(peer, 35102, 11).getString("msgcontent"));
		assertEquals("ok", call("remove", "addpeer", id));
		assertEquals(Arrays.asList("adder"), IMSDKGroup.getGroupInfo(id).getMemberList());
		assertEquals("[" + me + "]", serverMembers(peer, id));
		assertEquals(id, awaitPush(peer, 35101, 32).getString("msgcontent"));
		peer.close();
	}

	@Test
	public void memberQuits() throws Exception {
		logIn("quit1");
		// Logs out before the peer builds the group, so the membership reaches the SDK only
		// through the sync at the next logIn.
		IMMyself.logout();
		WirePeer owner = new WirePeer("quitowner");
		String id = hex(createdBy(owner, "club"));
		owner.teamCall(50022, Codec.parseHexLong(id), "quit1");
		logIn("quit1");
		assertEquals("ok", call("quit", null, id));
		assertFalse(IMMyselfGroup.isGroupInMyList(id));
		// After the quit, only the owner's uid is left on the server.
		assertEquals("[" + owner.uid + "]", serverMembers(owner, id));
		assertEquals("quit1", awaitPush(owner, 35102, 12).getString("msgcontent"));
		owner.close();
	}

	@Test
	public void ownerDeletesGroup() throws Exception {
		WirePeer peer = new WirePeer("delpeer");
		String id = groupWith(peer, "deleter");
		assertEquals("ok", call("delete", null, id));
		assertEquals(new ArrayList<Object>(), IMMyselfGroup.getMyGroupList());
		assertFalse(IMMyselfGroup.isMyOwnGroup(id));
		assertEquals(Codec.parseHexLong(id), awaitPush(peer, 35102, 13).getLong("toteamid"));
		// The peer's group list on the server is empty after the delete.
		assertEquals(0, peer.call(50012, new JSONObject()).getJSONArray("teamidlist").length());
		// with the group gone, a new one can be made
		createGroup("next");
		peer.close();
	}

	@Test
	public void textReachesTheOtherMembers() throws Exception {
		WirePeer peer = new WirePeer("textpeer");
		String id = groupWith(peer, "texter");
		assertEquals("ok", call("text", "hello all", id));
		JSONObject push = awaitPush(peer, 35102, 0);
		assertEquals("hello all", push.getString("msgcontent"));
		// The push names the sender by the SDK user's uid.
		assertEquals(peer.uidOf("texter"), push.getLong("fromuid"));
		// The peer writes to the team directly, and the SDK must report it with the peer's id as
		// sender.
		peer.call(30102, new JSONObject().put("toteamid", Codec.parseHexLong(id)).put("msgtype", 0).put("msgcontent", "hi back"));
		assertTrue(await("text:hi back:" + id + ":textpeer"));
		peer.close();
	}

	@Test
	public void refusedCallsFailWithLastError() throws Exception {
		WirePeer peer = new WirePeer("failpeer");
		String id = groupWith(peer, "failer");
		Outcome again = new Outcome();
		// Left pending on purpose: its refusal is collected only after the next call's.
		IMMyselfGroup.createGroup("again", again);
		// refused before the looper runs the first refusal: each listener gets its own reason
		assertRefused("Group already contain this member.", call("add", "failpeer", id));
		assertEquals("You have already found a group.", again.await());
		assertRefused("Couldn't quit your owner Group.", call("quit", null, id));
		assertRefused("Couldn't remove yourself.", call("remove", "failer", id));
		// "abc" names no group in the list.
		assertRefused("It is not a group in my list.", call("text", "hi", "abc"));
		assertFalse(IMMyselfGroup.isGroupInMyList("xyz"));
		// The last error is still non-empty after the refused calls.
		assertTrue(IMMyselfGroup.getLastError().length() > 0);
		// None of the refused calls changed the group list.
		assertEquals(Arrays.asList(id), IMMyselfGroup.getMyGroupList());
		peer.close();
	}

	@Test
	public void membersHearOfTheOwnersChanges() throws Exception {
		WirePeer owner = new WirePeer("evowner");
		WirePeer other = new WirePeer("evother");
		// Logs in before the group exists, so every change below reaches the SDK as a live event,
		// not through the sync.
		logIn("evmember");
		long team = createdBy(owner, "club");
		String id = hex(team);
		owner.teamCall(50022, team, "evmember");
		owner.call(30101, new JSONObject().put("touid", owner.uidOf("evmember")).put("msgtype", 31).put("msgcontent", id));
		// The added event comes after the owner sends the member a message whose content is the
		// group id.
		assertTrue(await("added:" + id));
		assertTrue(IMMyselfGroup.isGroupInMyList(id));
		owner.teamCall(50022, team, "evother");
		owner.call(30102, new JSONObject().put("toteamid", team).put("msgtype", 11).put("msgcontent", "evother"));
		// The members event lists the names in the order owner, member, other.
		assertTrue(await("members:" + id + "[evowner, evmember, evother]"));
		owner.teamCall(50023, team, "evmember");
		owner.call(30101, new JSONObject().put("touid", owner.uidOf("evmember")).put("msgtype", 32).put("msgcontent", id));
		// The removal names the owner as admin, and the group leaves the list.
		assertTrue(await("removed:" + id + ":evowner"));
		assertFalse(IMMyselfGroup.isGroupInMyList(id));
		long second = createdBy(owner, "second");
		owner.teamCall(50022, second, "evmember");
		owner.call(30101, new JSONObject().put("touid", owner.uidOf("evmember")).put("msgtype", 31).put("msgcontent", hex(second)));
		assertTrue(await("added:" + hex(second)));
		owner.call(30102, new JSONObject().put("toteamid", second).put("msgtype", 13).put("msgcontent", ""));
		owner.teamCall(50002, second, null);
		// The deleted event follows the owner's group message and the owner's teamCall on the
		// second group.
		assertTrue(await("deleted:" + hex(second) + ":evowner"));
		// Both groups are gone, one removed and one deleted, so the list is empty.
		assertEquals(new ArrayList<Object>(), IMMyselfGroup.getMyGroupList());
		owner.close();
		other.close();
	}
}
