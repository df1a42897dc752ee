package runs;

import static am.open.data.IMMyselfTest.await;

import am.open.data.IMMyself;
import am.open.data.IMSDK;
import app.im.command.ImCommandRouter;
import imserver.ImServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK example: init, register, log out and log in again against the IM server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdkRun {
	static String result;

	static String call(boolean register) throws InterruptedException {
		result = null;
		IMMyself.OnActionListener listener = new IMMyself.OnActionListener() {
			public void onSuccess() {
				result = "success";
			}

			public void onFailure(String errorMessage) {
				result = "failure: " + errorMessage;
			}
		};
		if (register) {
			IMMyself.register(10, listener);
		} else {
			IMMyself.login(true, 10, listener);
		}
		await(() -> result != null);
		return result + ", status " + IMMyself.getLoginStatus();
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
			System.out.println("init with a bad app key: " + IMMyself.init(RuntimeEnvironment.getApplication(), "x", "bad") + ", " + IMSDK.getLastError());
		} finally {
			server.stop();
		}
	}
}
