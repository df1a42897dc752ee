/*
 * Tests friend requests, agreements, rejections, blacklist moves and the sync of both lists at
 * login, through IMMyselfUsersRelations. become switches the single SDK user with
 * MessagesTest.become, then waits until the relations module reports initialized. Checks therefore
 * run only after that login's sync. Requests, agreements and rejections sent to an offline id
 * reach it as events at its next login. The shared events list collects those callbacks together
 * with received texts.
 */
package am.open.data;

import static am.open.data.IMMyselfTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import am.open.data.relations.IMMyselfUsersRelations;
import app.social.FriendList;
import imserver.ImServer;

/** Friends and blacklist, from IMMyselfUsersRelations, against the IM server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UsersRelationsTest {
	static ImServer server;
	/**
	 * Thread-safe because the callbacks and the polling await may touch it from different threads.
	 */
	static final List<String> events = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void startServer() throws Exception {
		server = IMMyselfTest.startImServer();
		IMMyselfUsersRelations.setOnUsersRelationsEventListener(new IMMyselfUsersRelations.OnUsersRelationsEventListener() {
			public void onInitialized() {
				events.add("initialized");
			}

			public void onReceiveFriendRequest(String text, String from, long time) {
				events.add("request " + from + ":" + text);
			}

			public void onReceiveAgreeToFriendRequest(String from, long time) {
				events.add("agree " + from);
			}

			public void onReceiveRejectToFriendRequest(String reason, String from, long time) {
				events.add("reject " + from + ":" + reason);
			}
		});
		IMMyself.setOnReceiveListener(new IMMyself.OnReceiveTextListener() {
			public void onReceiveText(String text, String from, long time) {
				events.add(from + ":" + text);
			}

			public void onReceiveSystemText(String text, long time) {
			}
		});
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Switches to the user and waits for the relations sync of its login. */
	static void become(String cid) throws InterruptedException {
		// Cleared before switching, so an "initialized" left over from the previous login cannot
		// end the wait.
		events.clear();
		MessagesTest.become(cid);
		// Needs both the flag and the event, so the listener has also heard of this login's sync.
		assertTrue(await(() -> IMMyselfUsersRelations.isInitialized() && events.contains("initialized")));
	}

	static String request(String text, String to) throws InterruptedException {
		IMMyselfTest.Outcome o = new IMMyselfTest.Outcome();
		IMMyselfUsersRelations.sendFriendRequest(text, to, 10, o);
		return o.await();
	}

	@Test
	public void requestAgreeRejectAndRefusedRequests() throws Exception {
		become("ann");
		become("cy");
		assertEquals("ok", request("hi ann, cy", "ann"));
		become("bob");
		// This request joins the earlier one; both wait on the server until the target logs in.
		assertEquals("ok", request("hi ann", "ann"));
		// two refused calls before the looper runs: each listener gets its own reason
		IMMyselfTest.Outcome self = new IMMyselfTest.Outcome();
		IMMyselfUsersRelations.sendFriendRequest("hi me", "bob", 10, self);
		// The last error is set at the call itself, before the listener's callback has run.
		assertEquals("Couldn't Send FriendRequest To Yourself.", IMMyselfUsersRelations.getLastError());
		IMMyselfTest.Outcome unblock = new IMMyselfTest.Outcome();
		IMMyselfUsersRelations.removeUserFromBlacklist("ann", 10, unblock);
		// The first Outcome still gets its own reason, even though the second refusal has since
		// replaced the last error.
		assertEquals("Couldn't Send FriendRequest To Yourself.", self.await());
		assertEquals("No In Blacklist.", unblock.await());
		become("ann");
		// Both pending requests are delivered at this login.
		assertTrue(await(() -> events.contains("request cy:hi ann, cy") && events.contains("request bob:hi ann")));
		IMMyselfTest.Outcome o = new IMMyselfTest.Outcome();
		IMMyselfUsersRelations.agreeToFriendRequest("bob", 10, o);
		assertEquals("ok", o.await());
		assertTrue(IMMyselfUsersRelations.isMyFriend("bob"));
		// Only the accepted id is a friend; the other request is still pending here.
		assertEquals(Arrays.asList("bob"), IMMyselfUsersRelations.getFriendsList());
		o = new IMMyselfTest.Outcome();
		IMMyselfUsersRelations.rejectToFriendRequest("no", "cy", 10, o);
		assertEquals("ok", o.await());
		// A request to someone already a friend is refused, with the same text in the callback and
		// in the last error.
		assertEquals("The User Is Already In Your FriendsList.", request("again", "bob"));
		assertEquals("The User Is Already In Your FriendsList.", IMMyselfUsersRelations.getLastError());
		become("bob");
		// The agreement arrives at the next login, and after the sync the other side is a friend
		// too.
		assertTrue(await(() -> events.contains("agree ann")));
		assertTrue(IMMyselfUsersRelations.isMyFriend("ann"));
		become("cy");
		assertTrue(await(() -> events.contains("reject ann:no")));
		// The rejection arrives with its reason, and the two are not friends.
		assertFalse(IMMyselfUsersRelations.isMyFriend("ann"));
	}

	@Test
	public void listsSurviveRestartAndSyncAtLoginFollowsTheServer() throws Exception {
		become("gil");
		become("hal");
		IMMyselfTest.Outcome o = new IMMyselfTest.Outcome();
		IMMyselfUsersRelations.agreeToFriendRequest("gil", 10, o); // the server makes the two friends
		assertEquals("ok", o.await());
		become("gil");
		assertEquals(Arrays.asList("hal"), IMMyselfUsersRelations.getFriendsList()); // loaded by the sync
		IMMyself.logout();
		IMMyselfTest.initFresh("gil", "pw"); // restart: gil's saved list is read back
		// Drops the cached FriendList, so getInstance loads the list saved for this id before any
		// login or sync.
		FriendList.resetInstance();
		assertEquals(Arrays.asList("hal"), FriendList.getInstance().getUsers());
		assertTrue(await(() -> app.im.command.ImCommandRouter.getInstance().isConnected()));
		// Logs in again so the next become's logout finds a logged-in user.
		assertEquals("ok", IMMyselfTest.login(false));
		become("hal");
		o = new IMMyselfTest.Outcome();
		IMMyselfUsersRelations.removeUserFromFriendsList("gil", 10, o);
		assertEquals("ok", o.await());
		assertFalse(IMMyselfUsersRelations.isMyFriend("gil"));
		become("gil"); // gil's saved list still names hal; the sync takes the server's
		// The empty list shows the server's list replaces the saved one at login.
		assertEquals(Collections.emptyList(), IMMyselfUsersRelations.getFriendsList());
	}

	@Test
	public void blacklistMoveAndRemove() throws Exception {
		become("dan");
		become("eve");
		IMMyselfTest.Outcome o = new IMMyselfTest.Outcome();
		// Making them friends first lets the test show that moving to the blacklist also drops the
		// friend (checked below).
		IMMyselfUsersRelations.agreeToFriendRequest("dan", 10, o);
		assertEquals("ok", o.await());
		o = new IMMyselfTest.Outcome();
		IMMyselfUsersRelations.moveUserToBlacklist("dan", 10, o);
		assertEquals("ok", o.await());
		assertTrue(IMMyselfUsersRelations.isMyBlacklistUser("dan"));
		assertEquals(Arrays.asList("dan"), IMMyselfUsersRelations.getBlackList());
		assertFalse(IMMyselfUsersRelations.isMyFriend("dan"));
		// Sent while blocked: it must never appear in events.
		assertTrue(server.sendUserText("dan", "eve", "blocked") != 0);
		o = new IMMyselfTest.Outcome();
		IMMyselfUsersRelations.removeUserFromBlacklist("dan", 10, o);
		assertEquals("ok", o.await());
		assertFalse(IMMyselfUsersRelations.isMyBlacklistUser("dan"));
		assertEquals(Collections.emptyList(), IMMyselfUsersRelations.getBlackList());
		assertTrue(server.sendUserText("dan", "eve", "back") != 0);
		// Waiting for the later text also gives the earlier one time to arrive, so its absence
		// below is meaningful.
		assertTrue(await(() -> events.contains("dan:back")));
		assertFalse(events.contains("dan:blocked"));
	}
}
