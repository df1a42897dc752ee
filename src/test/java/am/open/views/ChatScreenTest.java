/*
 * Drives the chat activity under Robolectric against a local IM server that is started once for
 * the class, checking history order, send states, the send-rate refusal, failed sends, incoming
 * text, emoticons, voice recording and back handling. Each test first calls logIn, which makes a
 * fresh pair of ids and logs in as both in turn so the second is the active session, then open
 * builds the activity for a peer and idles the main looper. Rows are read either freshly from the
 * adapter (row) or as laid out on screen (shown). Checks that wait on server replies poll with
 * await, and the static fields are shared by every test in the class.
 */
package am.open.views;

import static am.open.data.IMMyselfTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.graphics.drawable.AnimationDrawable;
import am.open.chat.util.ImageStorage;
import am.open.data.IMMyself;
import am.open.data.recentcontacts.IMMyselfRecentContacts;
import am.open.data.recentcontacts.IMUserChatMessage;
import app.im.command.ImCommandRouter;
import com.torvivex.client.activity700.IM_ChatActivity;
import com.torvivex.client.activity700.R;
import imserver.ImServer;
import im.message.cache.ChatMessage;

/** The chat screen, IM_ChatActivity with its IMChatView, against the IM server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {
	/**
	 * Created in startServer and stopped in stopServer, so all tests talk to one server.
	 */
	static ImServer server;
	/**
	 * Never reset within the class, so each test gets ids no earlier test used and message counts
	 * start from zero.
	 */
	static int users;
	/**
	 * Stays false until the first become, so the first call skips logout.
	 */
	static boolean started;
	/**
	 * Both carry the users count as a suffix: the third test to log in works as "me3" talking to
	 * "peer3".
	 */
	String me, peer;
	IM_ChatActivity activity;
	/**
	 * Set by open to the first child of the activity's content frame.
	 */
	IMChatView view;

	@BeforeClass
	public static void startServer() throws Exception {
		server = am.open.data.IMMyselfTest.startImServer();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** As the host app would: init and log in (registering the id on first use); the login installs the emoticons. */
	public static void become(String cid) throws InterruptedException {
		// Logging the previous user out before init lets the same process switch identity between
		// the peer and me logins.
		if (started) IMMyself.logout();
		started = true;
		assertTrue(IMMyself.init(new ContextWrapper(RuntimeEnvironment.getApplication()), cid, "abcdefghijklmnopqrstuv12"));
		// Login is only attempted once the command router reports a live connection, since init
		// alone does not wait for it.
		assertTrue(await(() -> ImCommandRouter.getInstance().isConnected()));
		IMMyself.setPassword("pw");
		// A one-slot array lets the anonymous listener hand back its outcome: null while no
		// callback has fired, "ok" on success, otherwise the error text.
		final String[] result = new String[1];
		IMMyself.login(false, 10, new IMMyself.OnActionListener() {
			public void onSuccess() {
				result[0] = "ok";
			}

			public void onFailure(String error) {
				result[0] = error;
			}
		});
		assertTrue(await(() -> result[0] != null));
		assertEquals("ok", result[0]);
		File gifs = new File(ImageStorage.getGifDir());
		// Waits until the emoticon GIF directory is filled, so the emoticon test finds its files.
		assertTrue(await(() -> gifs.list() != null && gifs.list().length >= 62));
	}

	/** Two new users; the second one is logged in and talks to the first. */
	void logIn() throws InterruptedException {
		Thread.sleep(1100); // the SDK sends at most one text a second, and the last test may just have sent one
		users++;
		peer = "peer" + users;
		me = "me" + users;
		// The peer logs in first so its id exists on the server; logging in as me afterwards logs
		// the peer out and leaves me as the session the chat screen uses.
		become(peer);
		become(me);
	}

	void open(String cid) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), IM_ChatActivity.class);
		// The activity reads these two extras; the title test expects the name extra to appear
		// verbatim in the title bar.
		intent.putExtra("mCustomUserID", cid).putExtra("mCustomUserName", "Chat with " + cid);
		// setup runs the create, start and resume steps and visible attaches the window, so views
		// are laid out and have widths.
		activity = Robolectric.buildActivity(IM_ChatActivity.class, intent).setup().visible().get();
		view = (IMChatView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		idle();
	}

	static void idle() {
		// Runs main-looper tasks due within the next 50 ms of shadow time; anything posted further
		// ahead stays queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	View row(int position) {
		// Builds a new row with no recycled view, so it shows the adapter's current data even
		// before the list has laid that row out.
		return view.mListView.getAdapter().getView(position, null, view.mListView);
	}

	TextView text(View row, boolean received) {
		// Received messages use the left-side content view and sent ones the right-side one.
		return (TextView) row.findViewById(received ? R.id.chatting_item_left_content : R.id.chatting_item_right_content);
	}

	/** The row as it stands on screen. */
	View shown(int position) {
		// List children are indexed from the first visible position, so this maps an adapter
		// position to its child; it gives null for a row off screen.
		return view.mListView.getChildAt(position - view.mListView.getFirstVisiblePosition());
	}

	void send(String text) {
		view.mEditTextContent.setText(text);
		view.mSendBtn.performClick();
		idle();
	}

	@Test
	public void opensWithTitleAndHistoryOldestFirst() throws Exception {
		logIn();
		server.sendUserText(peer, me, "one");
		assertTrue(await(() -> IMMyselfRecentContacts.getChatMessageCount(peer) == 1));
		// Waits out the SDK's one-text-a-second limit before the second text.
		Thread.sleep(1100);
		server.sendUserText(peer, me, "two");
		assertTrue(await(() -> IMMyselfRecentContacts.getChatMessageCount(peer) == 2));
		// "one" came ten minutes before "two"
		Field message = IMUserChatMessage.class.getDeclaredField("message");
		message.setAccessible(true);
		((ChatMessage) message.get(IMMyselfRecentContacts.getUserChatMessage(peer, 1))).sendTime -= 600;
		// sendTime counts seconds here, so subtracting 600 pushes the message ten minutes back and
		// the two texts end up about 601 s apart.
		open(peer);
		assertEquals("Chat with " + peer, ((TextView) activity.findViewById(R.id.title_bar_title)).getText().toString());
		assertEquals(2, view.mListView.getAdapter().getCount());
		assertEquals("one", text(row(0), true).getText().toString());
		assertEquals("two", text(row(1), true).getText().toString());
		// Both received rows show the time header: the first row, and the second after the
		// ten-minute gap.
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.chatting_item_system).getVisibility());
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.chatting_item_system).getVisibility());
		send("three");
		// Sent moments after "two", the new row shows no header.
		assertEquals(View.GONE, row(2).findViewById(R.id.chatting_item_system).getVisibility());
	}

	@Test
	public void sentTextShowsSpinnerUntilTheServerConfirms() throws Exception {
		logIn();
		open(peer);
		view.mEditTextContent.setText("hello");
		view.mSendBtn.performClick();
		// The field is cleared synchronously by the click, before the looper runs.
		assertEquals("", view.mEditTextContent.getText().toString());
		assertEquals("hello", text(row(0), false).getText().toString());
		// The row appears at once with its spinner visible while the server has not yet confirmed.
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.chatting_item_right_progress).getVisibility());
		idle();
		// The confirmation arrives asynchronously, so the on-screen row is polled until its
		// spinner is hidden.
		assertTrue(await(() -> shown(0).findViewById(R.id.chatting_item_right_progress).getVisibility() == View.INVISIBLE));
		View bubble = (View) shown(0).findViewById(R.id.chatting_item_right_username).getParent();
		// The bubble's right edge equals its parent's width, meaning the sent bubble is flush
		// right.
		assertEquals(((View) bubble.getParent()).getWidth(), bubble.getRight()); // on the right, with the avatars off
		assertEquals("hello", IMMyselfRecentContacts.getUserChatMessage(peer, 0).getText());
		assertEquals(0, IMMyselfRecentContacts.getUserChatMessage(peer, 0).getState());
	}

	@Test
	public void secondTextWithinASecondIsRefusedAndAddsNoRow() throws Exception {
		logIn();
		open(peer);
		for (long startMillis : new long[] { 50, 900 }) { // the two sends in one clock second, then across a second boundary
			// Sleeps one full second plus the time until the clock's millisecond part reaches
			// startMillis: with the clock at x.700 and startMillis 50, (50 - 700 + 1000) % 1000 =
			// 350, so it sleeps 1350 ms and sends at about (x+2).050; the extra second also keeps
			// clear of the previous round's send.
			Thread.sleep(1000 + (startMillis - System.currentTimeMillis() % 1000 + 1000) % 1000);
			int rows = view.mListView.getAdapter().getCount();
			send("first " + startMillis);
			Thread.sleep(100);
			send("second " + startMillis);
			// The second send, 100 ms after the first, is refused: exactly one row was added in
			// both the same-second and the cross-boundary case.
			assertEquals(rows + 1, view.mListView.getAdapter().getCount());
			// The one added row is still confirmed by the server and holds the first text.
			assertTrue(await(() -> shown(rows).findViewById(R.id.chatting_item_right_progress).getVisibility() == View.INVISIBLE));
			assertEquals("first " + startMillis, text(shown(rows), false).getText().toString());
		}
		// The refusal is silent: no alert dialog was ever shown.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void failedSendShowsTheResendMark() throws Exception {
		logIn();
		// The recipient never logged in, so the server does not deliver and the send fails.
		open("nobody" + users);
		send("anyone?");
		// After the failure the resend mark shows and the spinner is removed altogether (GONE, not
		// INVISIBLE).
		assertTrue(await(() -> shown(0).findViewById(R.id.chatting_item_right_addon).getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, shown(0).findViewById(R.id.chatting_item_right_progress).getVisibility());
		Thread.sleep(1100); // local ids are whole seconds
		// A char array starts as all NUL characters, so replacing them yields 50001 'x'
		// characters.
		view.mEditTextContent.setText(new String(new char[50001]).replace('\0', 'x'));
		view.mSendBtn.performClick(); // refused before it is stored: no second row
		idle();
		assertEquals(1, view.mListView.getAdapter().getCount());
	}

	@Test
	public void textFromThePeerAppearsAsNewRow() throws Exception {
		logIn();
		open(peer);
		server.sendUserText(peer, me, "are you there?");
		// The incoming text reaches the screen only after delivery and a new layout pass, so the
		// child count is polled.
		assertTrue(await(() -> view.mListView.getChildCount() == 1));
		assertEquals("are you there?", text(shown(0), true).getText().toString());
	}

	@Test
	public void emoticonGoesIntoTheFieldAndShowsAnimatedInTheRow() throws Exception {
		logIn();
		open(peer);
		// The emoticon button opens the footer panel, whose pager holds three pages.
		activity.findViewById(R.id.onEmoBtnClick).performClick();
		idle();
		assertEquals(View.VISIBLE, view.mFooterView.getVisibility());
		assertEquals(3, ((ViewPager) activity.findViewById(R.id.chat_viewpager)).getAdapter().getCount());
		activity.findViewById(R.id.emo_1).performClick();
		idle();
		String code = view.mEditTextContent.getText().toString();
		// Picking an emoticon inserts a code of the form {/fac:NAME.gif} carrying one ImageSpan.
		assertTrue(code, code.matches("\\{/fac:[^}]+\\.gif\\}"));
		assertEquals(1, view.mEditTextContent.getText().getSpans(0, code.length(), ImageSpan.class).length);
		view.mSendBtn.performClick();
		idle();
		assertTrue(await(() -> {
			CharSequence shown = text(shown(0), false).getText();
			// Before the row is bound with spans its text may be a plain string, which counts as
			// having no spans.
			ImageSpan[] spans = shown instanceof Spanned ? ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class) : new ImageSpan[0];
			return spans.length == 1 && spans[0].getDrawable() instanceof AnimationDrawable;
		}));
		ImageSpan span = ((Spanned) text(shown(0), false).getText()).getSpans(0, code.length(), ImageSpan.class)[0];
		AnimationDrawable gif = (AnimationDrawable) span.getDrawable();
		// The chosen GIF decodes into two frames.
		assertEquals(2, gif.getNumberOfFrames());
		assertEquals(400, gif.getDuration(1)); // the pack's frames last 40 hundredths of a second
		// Non-empty bounds are needed for the span to draw at all.
		assertTrue(gif.getBounds().width() > 0 && gif.getBounds().height() > 0);
		assertTrue(gif.isRunning());
	}

	MotionEvent touch(int action, float x, float y) {
		// Down time and event time are the same moment; metaState 0 means no modifier keys.
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
	}

	@Test
	public void holdToTalkRecordsAndMovingOutCancels() throws Exception {
		logIn();
		open(peer);
		view.mSendBtn.performClick(); // an empty field switches to the voice button
		idle();
		assertEquals(View.VISIBLE, view.mVoiceButton.getVisibility());
		// Touches land on the button's centre, in its own coordinates.
		float x = view.mVoiceButton.getWidth() / 2f, y = view.mVoiceButton.getHeight() / 2f;
		// Pressing starts a recording: the dialog shows, the label switches, a recorder is created
		// and a voice file named from me, peer and 0 appears under imVoice.
		view.mVoiceButton.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
		idle();
		assertTrue(view.mVoiceRecordDialog.isShowing());
		assertEquals(activity.getString(R.string.str_voice_up), view.mVoiceButton.getText().toString());
		assertTrue(view.mAudioRecorder.getRecorder() != null);
		assertTrue(new File(ImageStorage.getRootDir() + "imVoice/" + me + peer + "0.ik").exists());
		// Dragging to y = -200, above the button, marks the recording as cancelled while the
		// finger is still down.
		view.mVoiceButton.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, -200));
		assertTrue(view.mVoiceRecordDialog.isCanceled());
		// Lifting outside after the cancel closes the dialog, releases the recorder and restores
		// the press label.
		view.mVoiceButton.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, -200));
		idle();
		assertFalse(view.mVoiceRecordDialog.isShowing());
		assertEquals(null, view.mAudioRecorder.getRecorder());
		assertEquals(activity.getString(R.string.str_voice_press), view.mVoiceButton.getText().toString());
	}

	void pressBack() {
		// Both halves of the key press are sent, as a real back press delivers them.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void backClosesTheFooterFirstThenTheScreen() throws Exception {
		logIn();
		open(peer);
		// The type-select button opens the footer.
		activity.findViewById(R.id.onTypeSelectBtnClick).performClick();
		assertEquals(View.VISIBLE, view.mFooterView.getVisibility());
		// The first back only hides the footer and the activity stays open; the second one
		// finishes it.
		pressBack();
		assertEquals(View.GONE, view.mFooterView.getVisibility());
		assertFalse(activity.isFinishing());
		pressBack();
		assertTrue(activity.isFinishing());
		// A new activity is opened because the previous one is finishing; the title back button
		// must close it as well.
		open(peer);
		activity.findViewById(R.id.title_back_btn).performClick();
		assertTrue(activity.isFinishing());
	}
}
