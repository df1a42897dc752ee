package runs;

import static am.open.data.IMMyselfTest.await;

import am.open.data.IMMyself;
import am.open.data.IMMyselfTest;
import am.open.data.IMSDK;
import app.im.command.ImCommandRouter;
import imserver.ImServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK example: init, register, log out and log in again against the IM server stand-in; then two users, one
 * after the other in this process, exchange a text and a long text.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkRun {
	/**
	 * Filled by the receive listener and emptied by printReceived after each pair of texts.
	 */
	static final List<String> received = new ArrayList<String>();

	static String call(boolean register) throws InterruptedException {
		String result = register ? IMMyselfTest.register() : IMMyselfTest.login(true);
		return result + ", status " + IMMyself.getLoginStatus();
	}

	/** Logs out, inits the SDK with the user's id on the same storage and registers or logs in. */
	static void become(String cid, boolean register) throws InterruptedException {
		IMMyself.logout();
		IMMyself.init(RuntimeEnvironment.getApplication(), cid, "abcdefghijklmnopqrstuv12");
		// Setting the password and registering or logging in wait until the command connection is
		// up.
		await(() -> ImCommandRouter.getInstance().isConnected());
		IMMyself.setPassword("secret");
		System.out.println(cid + (register ? " registers: " : " logs in: ") + call(register));
	}

	/** Sends two texts, a short one and one of 1000 characters (sent in parts), a second apart. */
	static void sendTexts(String to) throws InterruptedException {
		StringBuilder longText = new StringBuilder("A long text:");
		// "A long text:" has 12 characters, and each " and on" adds 7. The text passes 1000 after
		// 142 rounds: 12 + 7 × 142 = 1006 characters.
		while (longText.length() < 1000) {
			longText.append(" and on");
		}
		for (String text : new String[] { "Hello " + to + "!", longText.toString() }) {
			IMMyselfTest.Outcome result = new IMMyselfTest.Outcome();
			IMMyself.sendText(text, to, 10, result);
			System.out.println(IMMyself.getCustomUserID() + " sends " + text.length() + " characters to " + to + ": " + result.await());
			Thread.sleep(1100);
		}
	}

	static void printReceived() throws InterruptedException {
		// Both texts sent to this user arrive on login, since the server held them while the user
		// was away.
		await(() -> received.size() >= 2);
		for (String text : received) {
			System.out.println(text);
		}
		received.clear();
	}

	@Test
	public void run() throws Exception {
		ImServer server = am.open.data.IMMyselfTest.startImServer();
		try {
			boolean init = IMMyself.init(RuntimeEnvironment.getApplication(), "example_user", "abcdefghijklmnopqrstuv12");
			await(() -> ImCommandRouter.getInstance().isConnected());
			System.out.println("init: " + init + ", connected " + ImCommandRouter.getInstance().isConnected());
			IMMyself.setPassword("secret");
			System.out.println("register: " + call(true));
			IMMyself.logout();
			System.out.println("logout: status " + IMMyself.getLoginStatus() + ", connected " + ImCommandRouter.getInstance().isConnected());
			IMMyself.setPassword("wrong");
			System.out.println("login with a wrong password: " + call(false));
			IMMyself.setPassword("secret");
			System.out.println("login: " + call(false));

			IMMyself.setOnReceiveListener(new IMMyself.OnReceiveTextListener() {
				public void onReceiveText(String text, String from, long time) {
					// Long texts print as their first 60 characters, "..." and the last 10, so the
					// 1006-character text shows as 73.
					received.add(IMMyself.getCustomUserID() + "'s listener got " + text.length() + " characters from " + from + ": "
							+ (text.length() > 60 ? text.substring(0, 60) + "..." + text.substring(text.length() - 10) : text));
				}

				public void onReceiveSystemText(String text, long time) {
				}
			});
			// There is one SDK in this process: become() logs out and inits again, so the two
			// users take turns.
			become("example_peer", true);
			sendTexts("example_user");
			become("example_user", false); // the server held the texts while example_user was away
			printReceived();
			sendTexts("example_peer");
			become("example_peer", false);
			printReceived();
			IMMyself.logout();
			System.out.println("init with a bad app key: " + IMMyself.init(RuntimeEnvironment.getApplication(), "x", "bad") + ", " + IMSDK.getLastError());
		} finally {
			server.stop();
		}
	}
}
