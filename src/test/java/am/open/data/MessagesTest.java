/*
 * Tests one-to-one texts, long texts, custom messages, custom user info and the stored chat
 * history through the facades, with one SDK instance playing several users in turn. become logs
 * out the current user and inits the same storage under another id. A message sent to an offline
 * id therefore arrives at that id's next become. The listeners are installed once for the class,
 * and all of them write to the shared got list. Both the OnReceiveTextListener and the
 * IMMyselfListener report each text, so one text yields two entries. sendText waits after each
 * send, because texts less than a second apart are refused.
 */
package am.open.data;

import static am.open.data.IMMyselfTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import am.open.data.custommessage.IMMyselfCustomMessage;
import am.open.data.customuserinfo.IMMyselfCustomUserInfo;
import am.open.data.customuserinfo.IMSDKCustomUserInfo;
import am.open.data.recentcontacts.IMMyselfRecentContacts;
import am.open.data.recentcontacts.IMUserChatMessage;
import app.chat.history.RecentContacts;
import imserver.ImServer;

/** One-to-one texts, long texts, custom messages, custom user info and chat history, from the facades. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	static ImServer server;
	/**
	 * False until the first become, so that call skips logout when nobody is logged in yet.
	 */
	static boolean started;
	/**
	 * Filled by all three listeners. Tests clear it just before the deliveries they wait for.
	 */
	static final List<String> got = new ArrayList<String>();

	@BeforeClass
	public static void startServer() throws Exception {
		server = IMMyselfTest.startImServer();
		IMMyself.setOnReceiveListener(new IMMyself.OnReceiveTextListener() {
			public void onReceiveText(String text, String from, long time) {
				got.add(from + ":" + text);
			}

			public void onReceiveSystemText(String text, long time) {
			}
		});
		IMMyself.setListener(new IMMyself.IMMyselfListener() {
			public void onActionSuccess(String action, long timestamp) {
			}

			public void onActionFailure(String action, String error, long timestamp) {
			}

			public void onReceiveText(String text, String from, long time) {
				got.add("listener " + from + ":" + text);
			}

			public void onReceiveSystemText(String text, long time) {
			}

			public void onDisconnected(boolean conflict) {
			}

			public void onAutoReloginSuccess() {
			}
		});
		IMMyselfCustomMessage.setOnReceiveCustomMessageListener(new IMMyselfCustomMessage.OnReceiveCustomMessageListener() {
			public void onReceiveCustomMessage(String data, String from, long time) {
				got.add("custom " + from + ":" + data);
			}
		});
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Logs out whoever is in, then inits with the id on the same storage and logs in (registering a new id). */
	static void become(String cid) throws InterruptedException {
		if (started) IMMyself.logout();
		started = true;
		IMMyselfTest.initFresh(cid, "pw");
		// login is issued only once the router reports a connection.
		await(() -> app.im.command.ImCommandRouter.getInstance().isConnected());
		assertEquals("ok", IMMyselfTest.login(false));
	}

	static String sendText(String text, String to) throws InterruptedException {
		IMMyselfTest.Outcome o = new IMMyselfTest.Outcome();
		IMMyself.sendText(text, to, 10, o);
		String result = o.await();
		Thread.sleep(1100); // local ids are whole seconds
		return result;
	}

	static String longText() {
		StringBuilder text = new StringBuilder();
		// Builds "part 0 part 1 ..." until at least 1000 characters. The result is the same on
		// every call, so the test can rebuild it to compare with what arrived.
		for (int i = 0; text.length() < 1000; i++) {
			text.append("part ").append(i).append(' ');
		}
		return text.toString();
	}

	@Test
	public void textAndLongTextArriveWhole() throws Exception {
		become("bea");
		become("al");
		got.clear();
		// The server delivers a text from one id to the other; a zero return counts as failure
		// here.
		assertTrue(server.sendUserText("bea", "al", "hi al") != 0);
		// Two entries: the same text through each of the two listeners.
		assertTrue(await(() -> got.size() == 2));
		assertEquals("[bea:hi al, listener bea:hi al]", got.toString());
		assertEquals("ok", sendText("hi bea", "bea"));
		assertEquals("ok", sendText(longText(), "bea"));
		// Index 0 is the newest message (the history test shows this order), so here it is the
		// long text.
		assertEquals(0, IMMyselfRecentContacts.getUserChatMessage("bea", 0).getState()); // stored as sent
		got.clear();
		become("bea");
		// Two texts, each reported by both listeners, make four entries. The exact list then also
		// checks their order and that the long text arrived unsplit.
		assertTrue(await(() -> got.size() >= 4));
		assertEquals("[al:hi bea, listener al:hi bea, al:" + longText() + ", listener al:" + longText() + "]", got.toString());
	}

	@Test
	public void historyKeepsSentAndReceivedAcrossInit() throws Exception {
		become("cy");
		become("di");
		assertTrue(server.sendUserText("cy", "di", "from cy") != 0);
		// Waits until the received text is stored before sending, so the history holds both
		// messages in a known order.
		assertTrue(await(() -> IMMyselfRecentContacts.getChatMessageCount("cy") == 1));
		assertEquals("ok", sendText("to cy", "cy"));
		// The peer just written to heads the recent contacts.
		assertEquals("cy", RecentContacts.getInstance().getUsers().get(0));
		become("cy"); // another user: the caches start over, and di's history is read back from storage
		assertTrue(await(() -> IMMyselfRecentContacts.getChatMessageCount("di") == 1));
		become("di");
		// Back as the first user, both messages come from storage: count 2, index 0 the newer sent
		// text and index 1 the older received one.
		assertEquals(2, IMMyselfRecentContacts.getChatMessageCount("cy"));
		IMUserChatMessage sent = IMMyselfRecentContacts.getUserChatMessage("cy", 0);
		IMUserChatMessage received = IMMyselfRecentContacts.getUserChatMessage("cy", 1);
		assertEquals("to cy", sent.getText());
		assertFalse(sent.isReceivedMessage());
		assertEquals(0, sent.getState());
		assertEquals("di", sent.getFromCustomUserID());
		// A sent message carries both a server time and a client time; for a received one only the
		// server time is checked.
		assertTrue(sent.getServerSendTime() > 0 && sent.getClientSendTime() > 0);
		assertEquals("from cy", received.getText());
		assertTrue(received.isReceivedMessage());
		assertEquals("cy", received.getFromCustomUserID());
		assertTrue(received.getServerSendTime() > 0);
	}

	@Test
	public void customMessageAndCustomUserInfoReachTheOtherUser() throws Exception {
		become("ed");
		become("flo");
		IMMyselfTest.Outcome o = new IMMyselfTest.Outcome();
		IMMyselfCustomMessage.send("{\"k\":1}", "ed", 10, o);
		IMMyselfTest.Outcome again = new IMMyselfTest.Outcome();
		IMMyselfCustomMessage.send("{\"k\":2}", "ed", 10, again);
		assertEquals(1, again.got.size()); // at most one a second: refused at once
		assertEquals("ok", o.await());
		assertEquals(0, IMMyselfRecentContacts.getChatMessageCount("ed")); // not a text in the chat history
		o = new IMMyselfTest.Outcome();
		IMMyselfCustomUserInfo.commit("flo's info", o);
		assertEquals("ok", o.await());
		// After commit, the own info can be read both by id and through IMMyself.
		assertEquals("flo's info", IMSDKCustomUserInfo.getCustomUserInfo("flo"));
		assertEquals("flo's info", IMMyself.getCustomUserInfo());
		got.clear();
		become("ed");
		// The custom message reaches the receiver at its next login. Only the first payload can
		// arrive, since the second was refused.
		assertTrue(await(() -> got.contains("custom flo:{\"k\":1}")));
		o = new IMMyselfTest.Outcome();
		IMSDKCustomUserInfo.requestCustomUserInfo("flo", o);
		assertEquals("ok", o.await());
		o = new IMMyselfTest.Outcome();
		IMSDKCustomUserInfo.requestCustomUserInfo("", o);
		// An empty id is refused through the listener with the shown message.
		assertEquals("customUserID不能为空字符串", o.await());
		// The refused request leaves the cached info as it was.
		assertEquals("flo's info", IMSDKCustomUserInfo.getCustomUserInfo("flo"));
	}

	@Test
	public void textReachesUserNamedQqq() throws Exception {
		// Creates the account over the socket and closes it, so the id exists on the server but is
		// offline when the text is sent.
		new WirePeer("qqq").close();
		become("hal");
		assertEquals("ok", sendText("hi qqq", "qqq"));
	}

	@Test
	public void sendFailsForUnknownUserAndEmptyText() throws Exception {
		become("gus");
		assertEquals("IMSDK Error", sendText("hello", "nobody")); // the server answers the uid lookup with an error code
		// A failed send is still stored in the history, with state -1.
		assertEquals(-1, IMMyselfRecentContacts.getUserChatMessage("nobody", 0).getState());
		// An empty text is refused, and the facade leaves its reason in IMSDK's last error.
		assertTrue(sendText("", "gus").length() > 0);
		assertEquals("text不能为空字符串", IMSDK.getLastError());
		// at most one text a second: the second is refused at once and not stored
		IMMyself.sendText("one", "nobody", 10, null);
		IMMyselfTest.Outcome again = new IMMyselfTest.Outcome();
		IMMyself.sendText("two", "nobody", 10, again);
		assertEquals(1, again.got.size());
		// The count of 2 is the failed "hello" plus "one".
		assertEquals(2, IMMyselfRecentContacts.getChatMessageCount("nobody"));
	}
}
