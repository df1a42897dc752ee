/*
 * Runs the client app's activities under Robolectric against a local web server that is restarted
 * for every test on the port taken from the app's web_server setting. Tests start activities from
 * hand-built intents and use waitFor to drive the main looper until background loads land. The
 * next activity each step would launch is read from the shadow application's queue of started
 * activities. Shared helpers simulate horizontal swipes and build image-browser intents. The flows
 * covered are cover to guide to deals list, list loading, content paging, the image browser's
 * counter and saving, the about and feedback screens, and an update download on a connectivity
 * change.
 */
package com.torvivex.client.activity700;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torvivex.client.bean.ImgListBean;
import com.torvivex.client.bean.PostDetailTypeBean;
import com.torvivex.client.config.AppConfig;
import com.torvivex.client.image.loader.BasicAsyncImgLoader;
import com.torvivex.client.util.SharedPreUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import webserver.WebServer;

/** One test a job of the client app, on the real activities against the web server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ClientAppTest {
	/**
	 * Created in setUp and stopped in tearDown, so no state carries from one test to the next.
	 */
	private WebServer server;
	private Application app;

	/** Drives the main looper in a bounded loop until the condition holds (10 s at most). */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is 10 s of wall-clock time; the condition is checked before each round, so
		// a condition that already holds returns at once without idling.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			// Each round runs main-looper tasks due within 100 ms of shadow time, then sleeps 20
			// ms of real time so that network and loader threads can progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		return true;
	}

	/** Starts the web stand-in on the port of the app's server setting. */
	public static WebServer startServer() throws Exception {
		URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.web_server));
		// Only the port of the web_server URL is used; the server serves files from
		// WebServer.DATA.
		return new WebServer(WebServer.DATA, url.getPort());
	}

	public static void swipe(Activity activity, float fromX, float toX, float y) {
		// Both events share down time t and the up is stamped 50 ms later, a quick flick; a fromX
		// larger than toX moves leftwards, and idle then runs whatever the gesture posted.
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = startServer();
		BasicAsyncImgLoader.myGc();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private Intent next() {
		// Removes and returns the oldest recorded activity start, or null when none is pending, so
		// each call checks exactly one launch.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void coverShowsGuideOnFirstRunThenDealsList() throws Exception {
		// An apk file is placed in the apk directory before the cover runs; the guide check later
		// expects it to be gone.
		File apk = new File(AppConfig.getInstance().getApkDir(), "old.apk");
		apk.getParentFile().mkdirs();
		apk.createNewFile();
		Activity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
		// The cover moves on only after a delay; two seconds of looper time let it fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(GuideActivity.class.getName(), next().getComponent().getClassName());
		assertTrue(cover.isFinishing());

		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		assertFalse(apk.exists());
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_pager);
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		// After moving to page 2 and idling, the last pager child is taken as the enter button.
		View enter = pager.getChildAt(pager.getChildCount() - 1);
		assertTrue(enter.performClick());
		Intent list = next();
		assertEquals(DealsListActivity.class.getName(), list.getComponent().getClassName());
		// Entering from the guide opens the deals list with the id "today" and records that the
		// guide has been seen.
		assertEquals("today", list.getStringExtra("id"));
		assertTrue(SharedPreUtil.isGuideSeen(app));

		// On a second launch with the guide already seen, the cover goes straight to the deals
		// list.
		Robolectric.buildActivity(CoverActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(DealsListActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void dealsListLoadsFromServerAndOpensDeal() throws Exception {
		Intent intent = new Intent(app, DealsListActivity.class).putExtra("title", "Week").putExtra("id", "week");
		Activity activity = Robolectric.buildActivity(DealsListActivity.class, intent).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.deals_list);
		// The server's data for id "week" yields two deals, loaded asynchronously.
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
		assertEquals("Week", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
		// Clicking position 1 passes every list id in list order, here d3 then d1, together with
		// the tapped position.
		list.performItemClick(null, 1, 1);
		Intent deal = next();
		assertEquals(DealsContentActivity.class.getName(), deal.getComponent().getClassName());
		assertEquals(Arrays.asList("d3", "d1"), deal.getStringArrayListExtra("ids"));
		assertEquals(1, deal.getIntExtra("position", -1));
	}

	private static String title(ViewGroup page) {
		return ((TextView) page.findViewById(R.id.deal_title)).getText().toString();
	}

	@Test
	public void dealsContentSwipesThroughThreeRecycledPages() throws Exception {
		Intent intent = new Intent(app, DealsContentActivity.class)
				.putStringArrayListExtra("ids", new ArrayList<String>(Arrays.asList("d1", "d2", "d3", "d1")))
				.putExtra("position", 0);
		final DealsContentActivity activity = Robolectric.buildActivity(DealsContentActivity.class, intent).setup().get();
		final ViewGroup pages = (ViewGroup) activity.findViewById(R.id.sliding_pages);
		assertTrue(waitFor(() -> title((ViewGroup) pages.getChildAt(0)).startsWith("Red")));
		// Two left swipes move from position 0 (Red, in child 0) to position 2, shown as Purple in
		// child 2.
		swipe(activity, 300, 20, 200);
		swipe(activity, 300, 20, 200);
		assertTrue(waitFor(() -> title((ViewGroup) pages.getChildAt(2)).startsWith("Purple")));
		assertEquals(View.VISIBLE, pages.getChildAt(2).getVisibility());
		// The page that was left is hidden and its title cleared.
		assertEquals(View.GONE, pages.getChildAt(0).getVisibility());
		assertEquals("", title((ViewGroup) pages.getChildAt(0)));
		// The activity's cacheList holds two entries at this point.
		assertEquals(2, activity.cacheList.size());
		swipe(activity, 300, 20, 200);
		swipe(activity, 300, 20, 200);
		// Two more left swipes bring back Red in child 0, where the fourth id, d1 again, is shown.
		assertTrue(waitFor(() -> title((ViewGroup) pages.getChildAt(0)).startsWith("Red")));
		// A right swipe goes back one page, and child 2 shows Purple again.
		swipe(activity, 20, 300, 200);
		assertTrue(waitFor(() -> title((ViewGroup) pages.getChildAt(2)).startsWith("Purple")));

		ViewGroup body = (ViewGroup) pages.getChildAt(0).findViewById(R.id.deal_body);
		// The third child of child 0's body is the deal picture; tapping it opens the browser on
		// the red-square image with a one-image list.
		assertTrue(body.getChildAt(2).performClick());
		Intent browse = next();
		assertEquals(ImageBrowseActivity.class.getName(), browse.getComponent().getClassName());
		assertTrue(browse.getStringExtra("imgUrl").endsWith("/images/red-square.png"));
		assertEquals(1, ((ImgListBean) browse.getSerializableExtra("imgList")).getImgList().size());
	}

	@Test
	public void swipeAtTheEndOverAPictureOpensNothing() throws Exception {
		Intent intent = new Intent(app, DealsContentActivity.class).putStringArrayListExtra("ids", new ArrayList<String>(Arrays.asList("d1")));
		DealsContentActivity activity = Robolectric.buildActivity(DealsContentActivity.class, intent).setup().get();
		final ViewGroup body = (ViewGroup) activity.findViewById(R.id.deal_body);
		// Waits until the picture exists and has been laid out with a height, so its window
		// location is meaningful.
		assertTrue(waitFor(() -> body.getChildCount() > 2 && body.getChildAt(2).getHeight() > 0));
		int[] at = new int[2];
		body.getChildAt(2).getLocationInWindow(at);
		// A swipe that starts on the picture and moves 290 px right, on the only page, launches
		// nothing.
		swipe(activity, at[0] + 10, at[0] + 300, at[1] + 10);
		assertNull(next());
		// Down and up at the same point count as a tap on the picture and open the browser.
		swipe(activity, at[0] + 10, at[0] + 10, at[1] + 10);
		assertEquals(ImageBrowseActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void dealsContentWithoutIdsShowsAnEmptyPage() {
		// With no extras at all, one page is still shown, with an empty title.
		DealsContentActivity activity = Robolectric.buildActivity(DealsContentActivity.class).setup().get();
		ViewGroup pages = (ViewGroup) activity.findViewById(R.id.sliding_pages);
		assertEquals(View.VISIBLE, pages.getChildAt(0).getVisibility());
		assertEquals("", title((ViewGroup) pages.getChildAt(0)));
	}

	private ImageBrowseActivity browse(String tapped, String... urls) {
		// Reports external storage as mounted so that saving to the pictures folder can succeed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ArrayList<PostDetailTypeBean> images = new ArrayList<PostDetailTypeBean>();
		for (String url : urls) {
			images.add(new PostDetailTypeBean(url));
		}
		Intent intent = new Intent(app, ImageBrowseActivity.class).putExtra("imgUrl", tapped)
				.putExtra("imgList", new ImgListBean(images));
		return Robolectric.buildActivity(ImageBrowseActivity.class, intent).setup().get();
	}

	@Test
	public void imageBrowserCountsAndSavesTheCurrentImage() throws Exception {
		String base = app.getString(R.string.web_server) + "images/";
		ImageBrowseActivity activity = browse(base + "blue-triangle.png", base + "green-disc.png", base + "blue-triangle.png");
		final TextView counter = (TextView) activity.findViewById(R.id.p_tv);
		// The tapped image is the second of two, so the counter reads "2 / 2" once loaded.
		assertTrue(waitFor(() -> "2 / 2".equals(counter.getText().toString())));
		// The save copies from the loader's cache file for that URL, so the test waits until the
		// download has filled it.
		final File cached = BasicAsyncImgLoader.cacheFile(app, base + "blue-triangle.png");
		assertTrue(waitFor(() -> cached.exists()));
		activity.findViewById(R.id.save).performClick();
		assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "blue-triangle.png");
		// The file is saved under the public pictures folder with the URL's file name, the toast
		// names its path, and its bytes equal the cache's.
		assertEquals(app.getString(R.string.save_success_for) + saved.getPath(), ShadowToast.getTextOfLatestToast());
		assertTrue(Arrays.equals(Files.readAllBytes(cached.toPath()), Files.readAllBytes(saved.toPath())));
	}

	@Test
	public void imageBrowserStartsAtFirstWhenTappedImageIsNotListed() throws Exception {
		ImageBrowseActivity activity = browse("http://elsewhere/x.png", "http://elsewhere/a.png", "http://elsewhere/b.png");
		final TextView counter = (TextView) activity.findViewById(R.id.p_tv);
		assertTrue(waitFor(() -> counter.getText().length() > 0));
		// A tapped URL missing from the list makes the browser start at the first image.
		assertEquals("1 / 2", counter.getText().toString());
		activity.findViewById(R.id.save).performClick();
		assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
		// Nothing has been cached for these URLs, so saving reports that there is no picture.
		assertEquals(app.getString(R.string.no_pic_for_save), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dealsListOpensAboutAndFeedback() {
		Activity list = Robolectric.buildActivity(DealsListActivity.class).setup().get();
		View about = list.findViewById(R.id.deals_about), feedback = list.findViewById(R.id.deals_feedback);
		assertTrue(about.isShown() && feedback.isShown());
		assertTrue(about.performClick());
		assertEquals(AboutActivity.class.getName(), next().getComponent().getClassName());
		assertTrue(feedback.performClick());
		assertEquals(FeedBackActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void aboutShowsVersionAndThemedBackButton() {
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("1.0(内核2015020416)", ((TextView) activity.findViewById(R.id.app_version)).getText().toString());
		assertEquals("About us", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
		// The back button's background resolves through getCurrent to a bitmap, whose pixel at (1,
		// 1) must match the expected colour.
		BitmapDrawable back = (BitmapDrawable) activity.leftBtn.getBackground().getCurrent();
		assertEquals(0xff1446a0, back.getBitmap().getPixel(1, 1));
		activity.leftBtn.performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void feedbackIsSentAndEmptyTextRefused() throws Exception {
		FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		final File stored = server.feedbackFile();
		// The file's length before the submit marks where the new entry starts; reading from there
		// checks only text added by this test.
		final long before = stored.length();
		activity.findViewById(R.id.feedback_submit).performClick();
		// An empty submit is refused synchronously with the feedback_empty toast.
		assertEquals(app.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
		// nanoTime makes the text unique, so an entry left by an earlier run cannot satisfy the
		// check.
		String text = "Feedback " + System.nanoTime();
		((TextView) activity.findViewById(R.id.feedback_text)).setText(text);
		activity.findViewById(R.id.feedback_submit).performClick();
		assertTrue(waitFor(() -> activity.isFinishing()));
		assertEquals(app.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
		// The new entry starts with the text followed by a newline.
		assertTrue(new String(Files.readAllBytes(stored.toPath()), "UTF-8").substring((int) before).startsWith(text + "\n"));
	}

	@Test
	public void connectivityChangeDownloadsNewerUpdate() throws Exception {
		// Idling delivers the broadcast, whose receiver starts UpdateService with op 5.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertNotNull(service);
		assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
		assertEquals(5, service.getIntExtra("op", 0));
		// Robolectric only records service starts, so the service is built and sent the command
		// explicitly (flags 0, start id 1).
		Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
		final File apk = new File(AppConfig.getInstance().getApkDir(), "torvivex-1.1.apk");
		// The update is downloaded in the background; the test waits for a non-empty file and then
		// checks that its bytes match the server's copy.
		assertTrue(waitFor(() -> apk.exists() && apk.length() > 0));
		assertTrue(Arrays.equals(Files.readAllBytes(new File(WebServer.DATA, "update/torvivex-1.1.apk").toPath()),
				Files.readAllBytes(apk.toPath())));
	}
}
