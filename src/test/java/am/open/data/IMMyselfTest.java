/*
 * Tests the IMMyself facade's core jobs under Robolectric against a local ImServer that is started
 * once for the whole class: input checks on init, connecting, register, login and logout. The
 * class also holds the helpers the other test classes share. startImServer retries until the ports
 * bind, await drives the main looper until a condition holds, and Outcome keeps the callbacks of
 * one facade call. initFresh, register and login chain these together. The SDK's singletons
 * (ChatManager, ImCommandRouter, AppConfig) carry over from test to test, so every test starts
 * with initFresh and its own user id.
 */
package am.open.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chat.ChatManager;
import app.im.command.ImCommandRouter;
import im.user.AppConfig;
import imserver.ImServer;

/** The SDK core jobs, from the facade, against the IM server stand-in and the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IMMyselfTest {
	/**
	 * Valid key passed to every init. The input test rejects a key that is too short and a key of
	 * the same 24-character length that ends in '!'.
	 */
	static final String KEY = "abcdefghijklmnopqrstuv12";
	static ImServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = startImServer();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Other builds on this machine may hold the ports for a while: retry, bounded. */
	public static ImServer startImServer() throws Exception {
		return startImServer(ImServer.DEFAULT_UDP_PORT);
	}

	/** The same with discovery on the given port (0: a free one, so none answers the client's). */
	public static ImServer startImServer(int udpPort) throws Exception {
		// Tries every 500 ms for up to 120 s. Each server that failed is stopped before a new one
		// is built, and once the deadline has passed the last IOException is rethrown to fail the
		// class.
		long deadline = System.currentTimeMillis() + 120000;
		while (true) {
			ImServer s = new ImServer(ImServer.DEFAULT_TCP_PORT, udpPort);
			try {
				s.start();
				return s;
			} catch (java.io.IOException e) {
				s.stop();
				if (System.currentTimeMillis() > deadline) throw e;
				Thread.sleep(500);
			}
		}
	}

	/** Drives the main looper, at about the real clock's pace, until the condition holds or 20 s passed. */
	public static boolean await(BooleanSupplier done) throws InterruptedException {
		// Callbacks posted to the main looper run only while idleFor drives it. Each step advances
		// the looper's clock 10 ms and sleeps 10 ms of real time, so socket threads have time to
		// deliver. The condition is read once more after the loop, so the result is true even when
		// it became true at the deadline.
		long deadline = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		return done.getAsBoolean();
	}

	/** Outcomes of one facade call: "ok", "ok:<result>" or the error message. */
	public static final class Outcome implements IMMyself.OnActionListener, IMMyself.OnActionResultListener {
		/**
		 * Thread-safe because await reads the list while callbacks may add to it. Only the first
		 * entry is the outcome, and any later entries are kept but ignored.
		 */
		final List<String> got = new CopyOnWriteArrayList<String>();

		public void onSuccess() {
			got.add("ok");
		}

		public void onSuccess(Object result) {
			got.add("ok:" + result);
		}

		public void onFailure(String errorMessage) {
			got.add(errorMessage);
		}

		public String await() throws InterruptedException {
			IMMyselfTest.await(() -> !got.isEmpty());
			// A call with no callback within 20 s yields "no answer", so the assertEquals that
			// follows fails with a readable mismatch.
			return got.isEmpty() ? "no answer" : got.get(0);
		}
	}

	public static void initFresh(String cid, String password) {
		Context app = RuntimeEnvironment.getApplication();
		// init returns false on invalid input and leaves a reason in IMSDK's last error. The
		// assertTrue turns that into a test failure here.
		assertTrue(IMMyself.init(new ContextWrapper(app), cid, KEY));
		assertTrue(IMMyself.setPassword(password));
	}

	public static String register() throws InterruptedException {
		Outcome o = new Outcome();
		IMMyself.register(10, o);
		return o.await();
	}

	public static String login(boolean onlyLogin) throws InterruptedException {
		Outcome o = new Outcome();
		IMMyself.login(onlyLogin, 10, o);
		return o.await();
	}

	@Test
	public void initRejectsInvalidInput() {
		assertFalse(IMMyself.init(null, "alice", KEY));
		assertEquals("context couldn't be null", IMSDK.getLastError());
		Context app = RuntimeEnvironment.getApplication();
		String[][] bad = { { "", KEY }, { "bob", "short" }, { "bob", "abcdefghijklmnopqrstuv1!" } };
		for (String[] input : bad) {
			// Clears the last error before each bad input, so the check that follows proves this
			// very call set a message.
			im.user.InputValidator.setLastError(null);
			assertFalse(IMMyself.init(app, input[0], input[1]));
			assertTrue(IMSDK.getLastError() != null && IMSDK.getLastError().length() > 0);
		}
	}

	@Test
	public void initConnectsThroughResolvedAndDiscoveredAddresses() throws Exception {
		initFresh("carol", "pw1");
		assertTrue(await(() -> ImCommandRouter.getInstance().isConnected()));
		// The resolved IM address and the host actually connected must both be the local server's
		// TCP port 9100.
		assertEquals("127.0.0.1:9100", ChatManager.getInstance().imAddress);
		assertEquals("127.0.0.1:18000", ChatManager.getInstance().sisAddress);
		assertEquals("127.0.0.1:9100", ChatManager.getInstance().connectedHost);
		// ipList is filled after the connection comes up, so it is awaited rather than checked at
		// once.
		assertTrue(await(() -> ChatManager.getInstance().ipList.contains("127.0.0.1:9100")));
	}

	@Test
	public void registerOfExistingIdFailsOnFreshInstall() throws Exception {
		initFresh("erin", "pw1");
		assertEquals("ok", register());
		IMMyself.logout();
		// a fresh install: no config on disk, so init wipes the storage folder
		AppConfig.getInstance().delete();
		// Deleting the file leaves the in-memory flag as it was, so it is reset too before init
		// runs again.
		AppConfig.getInstance().flag = 0;
		initFresh("erin", "pw1");
		// The server still holds the id from the first register, so registering it again fails and
		// the user stays logged out.
		assertEquals("CustomUserID already exists", register());
		assertEquals(IMMyself.LoginStatus.None, IMMyself.getLoginStatus());
	}

	@Test
	public void loginOutcomesReachBothListeners() throws Exception {
		final List<String> events = new ArrayList<String>();
		// Records each action with its result in order, so the last check also shows that
		// login(false) and login(true) report under different action names.
		IMMyself.setListener(new IMMyself.IMMyselfListener() {
			public void onActionSuccess(String action, long timestamp) {
				events.add(action + ":ok");
			}

			public void onActionFailure(String action, String error, long timestamp) {
				events.add(action + ":" + error);
			}

			public void onReceiveText(String text, String from, long time) {
			}

			public void onReceiveSystemText(String text, long time) {
			}

			public void onDisconnected(boolean conflict) {
			}

			public void onAutoReloginSuccess() {
			}
		});
		// auto-register creates an unknown id
		initFresh("frank", "pw1");
		assertEquals("ok", login(false));
		assertEquals(IMMyself.LoginStatus.Logined, IMMyself.getLoginStatus());
		IMMyself.logout();
		assertTrue(IMMyself.setPassword("wrong"));
		// A wrong password must fail and leave the status at None. The correct password must then
		// log in without a new init.
		assertEquals("Wrong Password", login(true));
		assertEquals(IMMyself.LoginStatus.None, IMMyself.getLoginStatus());
		assertTrue(IMMyself.setPassword("pw1"));
		assertEquals("ok", login(true));
		assertTrue(IMMyself.isLogined());
		assertEquals("[loginWithAutoRegister:ok, login:Wrong Password, login:ok]", events.toString());
		// The listener is static facade state, so it is cleared to keep later tests from adding to
		// this list.
		IMMyself.setListener(null);
	}

	@Test
	public void logoutClosesAndLoginWorksAgain() throws Exception {
		initFresh("gina", "pw1");
		assertEquals("ok", register());
		IMMyself.logout();
		assertEquals(IMMyself.LoginStatus.None, IMMyself.getLoginStatus());
		// logout must also close the connection. login(false) then reconnects on its own, with no
		// new init in between.
		assertFalse(ImCommandRouter.getInstance().isConnected());
		assertEquals("ok", login(false));
		assertTrue(IMMyself.isLogined());
	}
}
