package am.open.data.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import am.open.data.IMMyself;
import am.open.data.IMMyselfTest;
import app.util.Codec;
import imserver.ImServer;

/** The group jobs, from IMMyselfGroup, against the IM server stand-in; a GroupPeer plays the other user. */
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

	/** Outcomes of facade calls: "ok", "ok:<result>" or the error message. */
	final class Outcome implements IMMyself.OnActionListener, IMMyself.OnActionResultListener {
		final List<String> got = new CopyOnWriteArrayList<String>();

		public void onSuccess() {
			got.add("ok");
		}

		public void onSuccess(Object result) {
			got.add("ok:" + result);
		}

		public void onFailure(String error) {
			got.add(error);
		}

		String await() throws InterruptedException {
			IMMyselfTest.await(() -> !got.isEmpty());
			return got.isEmpty() ? "no answer" : got.get(0);
		}
	}

	boolean await(String event) throws InterruptedException {
		return IMMyselfTest.await(() -> events.contains(event));
	}

	/** Registers (or logs in) the SDK user and waits for the group sync. */
	void logIn(String cid) throws Exception {
		events.clear();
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
		assertTrue(IMMyself.init(new ContextWrapper(RuntimeEnvironment.getApplication()), cid, "abcdefghijklmnopqrstuv12"));
		assertTrue(IMMyself.setPassword("pw1"));
		Outcome o = new Outcome();
		IMMyself.login(false, 10, o);
		assertEquals("ok", o.await());
		assertTrue(await("initialized"));
		assertTrue(IMMyselfGroup.isInitialized());
	}

	static String hex(long teamId) {
		return Long.toHexString(teamId);
	}

	static long createdBy(GroupPeer owner, String name) throws Exception {
		return owner.call(50001, new JSONObject().put("teamtype", 1).put("teamname", name)).getLong("teamid");
	}

	String createGroup(String name) throws Exception {
		Outcome o = new Outcome();
		IMMyselfGroup.createGroup(name, o);
		String got = o.await();
		assertTrue(got, got.startsWith("ok:"));
		return got.substring(3);
	}

	@Test
	public void loginSyncsTheGroupsTheServerHolds() throws Exception {
		logIn("sync1");
		assertEquals(new ArrayList<Object>(), IMMyselfGroup.getMyGroupList());
		IMMyself.logout();
		GroupPeer owner = new GroupPeer("syncowner");
		long team = createdBy(owner, "club");
		owner.call(50021, new JSONObject().put("teamid", team).put("exinfo", Codec.base64Encode("rules")));
		owner.teamCall(50022, team, "sync1");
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
		GroupPeer peer = new GroupPeer("createpeer");
		JSONObject held = peer.call(50011, new JSONObject().put("teamid", Codec.parseHexLong(id))).getJSONArray("teaminfolist").getJSONObject(0);
		assertEquals(peer.uidOf("create1"), held.getLong("uid"));
		assertEquals("[" + peer.uidOf("create1") + "]", peer.teamCall(50024, Codec.parseHexLong(id), null).getJSONArray("members").toString());
		peer.close();
	}
}
