/*
 * Drives the client app through its screens in order, from the launcher's activity to the image
 * browser, and prints what each one shows. Each screen is built from the intent the previous
 * screen asked to start, which next() takes from Robolectric's record, so the steps must run in
 * this order. Before printing or clicking, it waits for loaded data, either with
 * ClientAppTest.waitFor or by idling the main looper. The server is stopped in a finally block
 * even when a step fails.
 */
package runs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvivex.client.activity700.ClientAppTest;
import com.torvivex.client.activity700.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import webserver.WebServer;

/**
 * Starts the client app from its launcher in Robolectric against the web server stand-in and prints
 * what each screen shows: Cover, Guide, deals list, deal, image browser.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Walks the view tree depth first, skipping any view that isn't visible along with its
	 * subtree. It writes one line per non-empty text or per image that has a drawable, and adds
	 * the image's tag when there is one. It doesn't descend into a ViewPager, because that would
	 * print the pages that are off screen too.
	 */
	private static void describe(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  text: ").append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			Object tag = view.getTag();
			out.append("  image").append(tag != null ? ": " + tag : "").append('\n');
		}
		if (view instanceof ViewGroup && !(view instanceof ViewPager)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	private static void print(Activity activity) {
		StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
		describe(activity.getWindow().getDecorView(), out);
		System.out.print(out);
	}

	private Activity start(Intent intent) throws Exception {
		// The class comes from the intent's component name, so the intent must name an explicit
		// component. setup() runs the activity through create, start and resume.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The child of a pager or of the sliding pages that is on screen. */
	private static View shown(ViewGroup pages) {
		for (int i = 0; i < pages.getChildCount(); i++) {
			View child = pages.getChildAt(i);
			// A child counts as on screen when its left edge equals the container's horizontal
			// scroll. For example, page 2 of a pager 480 wide sits at left 480 once the pager has
			// scrolled to 480.
			if (child.getVisibility() == View.VISIBLE && child.getLeft() == pages.getScrollX()) {
				return child;
			}
		}
		return null;
	}

	private Intent next() {
		// Each call takes the next recorded start request, so each activity's request must be
		// taken before the next one is made.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void run() throws Exception {
		WebServer server = ClientAppTest.startServer();
		try {
			Activity cover = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
			print(cover);
			// Advances the main looper's clock by two seconds, so work the cover delays, such as
			// starting the next screen, runs.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

			Activity guide = start(next());
			ViewPager pages = (ViewPager) guide.findViewById(R.id.guide_pager);
			for (int i = 0; i < pages.getAdapter().getCount(); i++) {
				pages.setCurrentItem(i, false);
				// Lays out the new page so that shown() finds the child at the new scroll
				// position.
				shadowOf(Looper.getMainLooper()).idle();
				System.out.println("== GuideActivity page " + (i + 1) + ": " + ((TextView) shown(pages)).getText());
			}
			shown(pages).performClick();

			Activity list = start(next());
			final ListView deals = (ListView) list.findViewById(R.id.deals_list);
			ClientAppTest.waitFor(() -> deals.getAdapter().getCount() > 0);
			print(list);
			// Position 1 is the list's second row.
			deals.performItemClick(null, 1, 1);

			Activity deal = start(next());
			final ViewGroup body = (ViewGroup) shown((ViewGroup) deal.findViewById(R.id.sliding_pages)).findViewById(R.id.deal_body);
			// The fifth child of the deal body must be an ImageView with its image loaded before
			// it can be clicked.
			ClientAppTest.waitFor(() -> body.getChildCount() > 4 && ((ImageView) body.getChildAt(4)).getDrawable() != null);
			print(deal);
			body.getChildAt(4).performClick();

			Activity images = start(next());
			final TextView counter = (TextView) images.findViewById(R.id.p_tv);
			ClientAppTest.waitFor(() -> counter.getText().length() > 0);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			print(images);
			ViewPager pager = (ViewPager) images.findViewById(R.id.img_pager);
			System.out.println("  image: " + shown(pager).getTag());
		} finally {
			server.stop();
		}
	}
}
