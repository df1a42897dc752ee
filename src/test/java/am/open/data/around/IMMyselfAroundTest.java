package am.open.data.around;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import am.open.data.IMMyselfTest;
import am.open.data.IMUserLocation;
import am.open.data.WirePeer;
import app.user.UserRegistry;
import imserver.ImServer;

/** Users nearby, from the facade, against the IM server stand-in holding 30 other located users. */
@RunWith(RobolectricTestRunner.class)
public class IMMyselfAroundTest {
	static final int OTHERS = 30;
	static ImServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = IMMyselfTest.startImServer();
		// the other users register and send their position over the wire, as their devices would
		for (int i = 1; i <= OTHERS; i++) {
			WirePeer peer = new WirePeer("around" + i);
			// Helper i stands at xpos 0.002*i and ypos 0.001*i, so around30 is at (0.06, 0.03) and
			// around1 is the farthest from the test device.
			JSONObject position = new JSONObject().put("xpos", 0.002 * i).put("ypos", 0.001 * i).put("level", 1).put("page", 0);
			// Code 0 is the only outcome accepted; the positions stay on the server after the peer
			// closes.
			assertEquals(0, peer.call(40001, position).getInt("code"));
			peer.close();
		}
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Logs a fresh user in on a device standing just beyond the farthest helper user (around30). */
	static void loginBeyond(String cid) throws Exception {
		// Permission, provider and last location are all set before init, so the SDK has this
		// device position at login.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		// Latitude pairs with ypos and longitude with xpos, so 0.031/0.062 lies just past
		// around30, and distance grows from around30 down to around1.
		location.setLatitude(0.031);
		location.setLongitude(0.062);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		IMMyselfTest.initFresh(cid, "pw");
		assertEquals("ok", IMMyselfTest.register());
	}

	/** Outcomes of one around call: the page's user ids, or the error. */
	static final class Outcome implements IMMyselfAround.OnIMSDKAroundActionListener {
		/**
		 * Holds the page (an ArrayList) or the error text; only the first entry is read.
		 */
		final List<Object> got = new ArrayList<Object>();

		public void onSuccess(ArrayList page) {
			got.add(page);
		}

		public void onFailure(String error) {
			got.add(error);
		}

		Object await() throws InterruptedException {
			IMMyselfTest.await(() -> !got.isEmpty());
			// If await gives up with nothing received, this string is returned instead of
			// throwing.
			return got.isEmpty() ? "no answer" : got.get(0);
		}
	}

	static Object update() throws InterruptedException {
		Outcome outcome = new Outcome();
		IMMyselfAround.update(outcome);
		return outcome.await();
	}

	static Object nextPage() throws InterruptedException {
		Outcome outcome = new Outcome();
		IMMyselfAround.nextPage(outcome);
		return outcome.await();
	}

	@Test
	public void updateGetsTheNearestPageWithLocations() throws Exception {
		loginBeyond("nearby1");
		ArrayList page = (ArrayList) update();
		// A first page holds 28 users, fewer than the 30 helpers, which leaves a tail for
		// nextPage.
		assertEquals(28, page.size());
		assertEquals(page, IMMyselfAround.getAllUsers());
		assertEquals(IMMyselfAround.State.Normal, IMMyselfAround.getState());
		// nearest first: the helper users come in the order of their distance
		assertTrue(page.indexOf("around30") < page.indexOf("around29"));
		assertTrue(page.indexOf("around29") < page.indexOf("around4"));
		ArrayList locations = IMMyselfAround.getAllUserLocations();
		assertEquals(28, locations.size());
		IMUserLocation nearest = (IMUserLocation) locations.get(page.indexOf("around30"));
		assertEquals("around30", nearest.getCustomUserID());
		// 0.03 and 0.06 are around30's ypos and xpos: 0.001*30 and 0.002*30.
		assertEquals(0.03, nearest.getLatitude(), 1e-9);
		assertEquals(0.06, nearest.getLongitude(), 1e-9);
		// the saved registry and user records leave out the fields they exclude
		assertFalse(saved(UserRegistry.getInstance().getFilePath()).has("users"));
		assertFalse(saved(UserRegistry.getInstance().getUserByName("around30").getFilePath()).has("customUserId"));
	}

	static JSONObject saved(String path) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));
	}

	@Test
	public void nextPageAppendsUntilTheEnd() throws Exception {
		loginBeyond("nearby2");
		assertEquals(28, ((ArrayList) update()).size());
		ArrayList tail = (ArrayList) nextPage();
		assertTrue(tail.contains("around1"));
		assertEquals(IMMyselfAround.State.ReachEnd, IMMyselfAround.getState());
		// every other located user once: the helper users, and the other test's user if it ran first
		int all = IMMyselfAround.getAllUsers().size();
		assertTrue(all == OTHERS || all == OTHERS + 1);
		// With 30 users the tail is 2; with 31 it is 3.
		assertEquals(all - 28, tail.size());
		// Past the end, nextPage fails with this text instead of returning an empty page.
		assertEquals("Already Reach The End.", nextPage());
		// update starts the list again
		assertEquals(28, ((ArrayList) update()).size());
		assertEquals(IMMyselfAround.State.Normal, IMMyselfAround.getState());
	}
}
