/*
 * Robolectric tests of IMMyself against one local ImServer shared by the class, using IMMyselfTest
 * helpers for init, register, login and await. Each listener callback of interest appends a tagged
 * string to events, so assertions compare the exact sequence, duplicates included. Time is driven
 * through the main looper's shadow clock: idleFor jumps the clock, while pass also lets real
 * threads run. Each test ends with a logout.
 */
package am.open.data;

import static am.open.data.IMMyselfTest.await;
import static am.open.data.IMMyselfTest.initFresh;
import static am.open.data.IMMyselfTest.login;
import static am.open.data.IMMyselfTest.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.im.command.ImCommandRouter;
import app.runtime.AppContext;
import app.util.Codec;
import imserver.ImServer;

/** System messages, login conflict, heartbeat and auto relogin, from the server's push or drop; no one answers discovery. */
@RunWith(RobolectricTestRunner.class)
public class IMMyselfConnectionTest {
	/**
	 * Shared by all tests, so any server setting a test changes must be restored, as the hello
	 * test does in its finally.
	 */
	static ImServer server;
	/**
	 * JUnit builds a new instance per test, so each test starts with an empty list.
	 */
	final List<String> events = new ArrayList<String>();

	@BeforeClass
	public static void startServer() throws Exception {
		server = IMMyselfTest.startImServer(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** One recorder in all three listener slots: each event that both slots get is recorded twice. */
	@Before
	public void listen() {
		Recorder recorder = new Recorder();
		IMMyself.setListener(recorder);
		IMMyself.setOnReceiveListener(recorder);
		IMMyself.setOnConnectionChangedListener(recorder);
	}

	@After
	public void logout() {
		// Logging out after each test means the next initFresh starts with no session.
		IMMyself.logout();
	}

	final class Recorder implements IMMyself.IMMyselfListener, IMMyself.OnReceiveTextListener,
			IMMyself.OnConnectionChangedListener {
		/**
		 * Action results and ordinary texts are ignored; only system texts, disconnects and
		 * relogins are recorded.
		 */
		public void onActionSuccess(String action, long timestamp) {
		}

		public void onActionFailure(String action, String errorMessage, long timestamp) {
		}

		public void onReceiveText(String text, String from, long time) {
		}

		public void onReceiveSystemText(String text, long time) {
			// Prefixes keep event kinds apart in one list, e.g. system:hello or disconnected:true.
			events.add("system:" + text);
		}

		public void onDisconnected(boolean conflict) {
			events.add("disconnected:" + conflict);
		}

		public void onAutoReloginSuccess() {
			events.add("relogined");
		}
	}

	/** Drives the main looper for about the given real time, its clock at most as fast. */
	static void pass(long millis) throws InterruptedException {
		// Each round moves the looper clock 100 ms and sleeps 50 ms, so 4000 ms of real time runs
		// at most 80 rounds, up to 8 s of looper time.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	@Test
	public void systemMessageReachesBothListenersAndIsAcknowledged() throws Exception {
		initFresh("kate", "pw1");
		assertEquals("ok", register());
		// The returned id lets the test wait for the server to record the client's
		// acknowledgement.
		long id = server.sendSystemMessage("kate", "maintenance at noon");
		assertTrue(await(() -> server.isAcknowledged(id)));
		assertEquals("[system:maintenance at noon, system:maintenance at noon]", events.toString());
	}

	@Test
	public void loginElsewhereDisconnectsWithoutReconnecting() throws Exception {
		initFresh("liam", "pw1");
		assertEquals("ok", register());
		// A second raw login with the same name and encoded password makes this client see a
		// conflict disconnect.
		WirePeer other = new WirePeer("liam", Codec.encodePassword("pw1"));
		assertTrue(await(() -> events.contains("disconnected:true")));
		other.close();
		// The login status is already None before any retry could act.
		assertEquals(IMMyself.LoginStatus.None, IMMyself.getLoginStatus());
		// the connection's retry (3 s) would have reconnected by now
		pass(4000);
		assertFalse(ImCommandRouter.getInstance().isConnected());
		assertEquals("[disconnected:true, disconnected:true]", events.toString());
	}

	@Test
	public void unansweredHellosMakeTheClientReconnect() throws Exception {
		initFresh("mia", "pw1");
		assertEquals("ok", register());
		// init again with the same context while logged in: the replaced session's heartbeat stops
		assertTrue(IMMyself.init(AppContext.getContext(), "mia", IMMyselfTest.KEY));
		assertTrue(IMMyself.setPassword("pw1"));
		assertEquals("ok", login(true));
		// The link's unique id shows whether a reconnect made a new connection.
		long link = ImCommandRouter.getInstance().getCurrentUniqueId();
		// From here the server ignores hellos; the finally restores answering so later tests are
		// unaffected.
		server.setAnswerHellos(false);
		try {
			// three hellos, 80 s apart, time out after 5 s: three misses are borne
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(240));
			pass(8000);
			assertTrue(IMMyself.isLogined());
			// The unique id is unchanged, so no reconnect happened after three misses.
			assertEquals(link, ImCommandRouter.getInstance().getCurrentUniqueId());
			// the fourth reconnects
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(80));
			// conflict is false for a heartbeat loss, unlike the login-elsewhere case.
			assertTrue(await(() -> events.contains("disconnected:false")));
			assertTrue(await(() -> ImCommandRouter.getInstance().isConnected()));
		} finally {
			server.setAnswerHellos(true);
		}
		// A different unique id proves that the client now uses a new link.
		assertTrue(link != ImCommandRouter.getInstance().getCurrentUniqueId());
		assertEquals("[disconnected:false, disconnected:false]", events.toString());
	}

	@Test
	public void droppedLinkLogsInAgainOnlyWithAutoRelogin() throws Exception {
		initFresh("noah", "pw1");
		assertEquals("ok", register());
		// Without auto relogin a drop only disconnects: two entries, one per slot, and status
		// None.
		assertTrue(server.dropConnection("noah"));
		assertTrue(await(() -> events.size() == 2));
		assertEquals(IMMyself.LoginStatus.None, IMMyself.getLoginStatus());
		// Logs in by hand first, since auto relogin is switched on only for the loop.
		assertEquals("ok", login(true));
		IMMyself.setAutoRelogin(true);
		// twice: the link is watched again after a relogin
		for (int drop = 1; drop <= 2; drop++) {
			// Cleared each round so the four expected events count only this drop.
			events.clear();
			assertTrue(server.dropConnection("noah"));
			assertTrue(await(() -> events.size() == 4));
			// Both disconnect entries come before both relogin entries.
			assertEquals("[disconnected:false, disconnected:false, relogined, relogined]", events.toString());
			assertTrue(IMMyself.isLogined());
			// hasSession confirms that the router holds a session again, not just the login flag.
			assertTrue(ImCommandRouter.getInstance().hasSession());
		}
	}

	@Test
	public void unansweredDiscoveryEnds() throws Exception {
		initFresh("olga", "pw1");
		// Reaching the server does not depend on discovery, which nothing answers.
		assertTrue(await(() -> ImCommandRouter.getInstance().isConnected()));
		// the discovery thread started before the connect gives up on its own
		assertTrue(await(() -> !running("app.net.UdpDiscoverThread")));
	}

	/**
	 * Scans every live thread's stack for an exact class-name match, so an inner class such as
	 * UdpDiscoverThread$1 doesn't count.
	 */
	static boolean running(String className) {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals(className)) return true;
			}
		}
		return false;
	}
}
