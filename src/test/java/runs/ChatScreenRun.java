/*
 * Opens the chat screen with ann as the peer while the IM server already holds an older text from
 * ann to bob. It then prints the rows at three points: when the screen opens, just after a sent
 * text, and after the server confirms it and ann's reply arrives. Each wait polls until the list
 * or a row reaches the expected state, so the prints show settled screens.
 */
package runs;

import static am.open.data.IMMyselfTest.await;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import am.open.data.IMMyselfTest;
import am.open.views.ChatScreenTest;
import com.torvivex.client.activity700.IM_ChatActivity;
import com.torvivex.client.activity700.R;
import imserver.ImServer;

/**
 * The chat screen: after the SDK is initialised and logged in as the host app would, IM_ChatActivity is started
 * with a peer; it sends a text, the peer's text arrives through the IM server stand-in, and the screen is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenRun {
	@Test
	public void run() throws Exception {
		ImServer server = IMMyselfTest.startImServer();
		try {
			ChatScreenTest.become("ann");
			ChatScreenTest.become("bob");
			// Both accounts have to exist first, because sendUserText returns 0 and relays nothing
			// for an unknown user.
			server.sendUserText("ann", "bob", "Hello Bob, an old text");
			Thread.sleep(1100);
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), IM_ChatActivity.class);
			intent.putExtra("mCustomUserID", "ann").putExtra("mCustomUserName", "Ann");
			Activity activity = Robolectric.buildActivity(IM_ChatActivity.class, intent).setup().visible().get();
			final ListView list = (ListView) activity.findViewById(R.id.chat_listview);
			await(() -> list.getAdapter() != null);
			print(activity, "Opened");
			((EditText) activity.findViewById(R.id.chat_msg_edit)).setText("Hi Ann {/fac:f01.gif}");
			activity.findViewById(R.id.chat_btn_send).performClick();
			// Fifty milliseconds lets the send post its row, but the progress spinner may still
			// show.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			print(activity, "Sent, before the server confirms");
			// Row 0 is ann's older text and row 1 the one just sent. Once the spinner on row 1
			// hides, the send is settled.
			await(() -> row(list, 1).findViewById(R.id.chatting_item_right_progress).getVisibility() != View.VISIBLE);
			server.sendUserText("ann", "bob", "How are you?");
			// Three rows: the old text, the sent one and ann's new reply.
			await(() -> list.getAdapter().getCount() == 3);
			print(activity, "Confirmed, and Ann's answer received");
		} finally {
			server.stop();
		}
	}

	static View row(ListView list, int position) {
		// Builds a fresh row with no recycled view, so its state is read as the adapter would draw
		// it now, not from the on-screen view.
		return list.getAdapter().getView(position, null, list);
	}

	static void print(Activity activity, String when) {
		ListView list = (ListView) activity.findViewById(R.id.chat_listview);
		System.out.println("== " + when + ": title \"" + ((TextView) activity.findViewById(R.id.title_bar_title)).getText() + "\"");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(list, i);
			boolean received = row.findViewById(R.id.chatting_item_left).getVisibility() == View.VISIBLE;
			TextView time = (TextView) row.findViewById(R.id.chatting_item_system);
			// The state is checked in this order: a visible left bubble means received. Otherwise
			// a visible addon means failed, then a visible spinner means sending, and anything
			// else is sent.
			String state = received ? "received"
					: row.findViewById(R.id.chatting_item_right_addon).getVisibility() == View.VISIBLE ? "failed (resend mark)"
					: row.findViewById(R.id.chatting_item_right_progress).getVisibility() == View.VISIBLE ? "sending (spinner)" : "sent";
			TextView text = (TextView) row.findViewById(received ? R.id.chatting_item_left_content : R.id.chatting_item_right_content);
			CharSequence shown = text.getText();
			int images = shown instanceof Spanned ? ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class).length : 0;
			System.out.println("  " + (time.getVisibility() == View.VISIBLE ? "[" + time.getText() + "] " : "") + (received ? "<- " : "-> ")
					+ shown + "  (" + state + (images > 0 ? ", " + images + " emoticon shown as image" : "") + ")");
		}
	}
}
