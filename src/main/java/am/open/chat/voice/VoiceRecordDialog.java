package am.open.chat.voice;

import am.open.chat.util.ResourceHelper;
import app.recorder.VoiceRecorder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

/**
 * The dialog shown while the voice button is held. Showing it records through the recorder into
 * the file of the current key and repaints the level image every 150 ms; dismissDialog stops both.
 * Moving the finger out of the button marks the recording as canceled.
 */
public class VoiceRecordDialog extends Dialog {

	public interface VoiceRecordListener {
		void onError(String errorMsg);
	}

	/**
	 * Static, so the key set before showing applies to whichever dialog records next.
	 */
	static String recordKey;

	int[] levelIds;
	View levelView;
	Context context;
	Handler animationHandler;
	VoiceRecorder voiceRecorder;
	VoiceRecordListener errorListener;
	private TextView hintView;
	private boolean canceled;

	public VoiceRecordDialog(Activity activity, int themeResId, VoiceRecorder recorder) {
		super(activity, themeResId);
		context = activity;
		voiceRecorder = recorder;
		animationHandler = new VoiceRecordHandler(this);
		// Resources are found by name in the host app; a missing one gives id 0.
		setContentView(ResourceHelper.getResourceId(context, "layout", "voice_record_dialog"));
		levelView = findViewById(ResourceHelper.getResourceId(context, "id", "voice_record_level"));
		hintView = (TextView) findViewById(ResourceHelper.getResourceId(context, "id", "voice_record_hint"));
		// Four level images, voice_level_1 to voice_level_4; one not found stays 0 and is never
		// drawn.
		levelIds = new int[4];
		for (int i = 0; i < levelIds.length; i++) {
			levelIds[i] = ResourceHelper.getResourceId(context, "drawable", "voice_level_" + (i + 1));
		}
	}

	public static void setCurrentKey(String key) {
		recordKey = key;
	}

	public void setVoiceRecordListener(VoiceRecordListener listener) {
		errorListener = listener;
	}

	@Override
	public void show() {
		super.show();
		// Each show starts as not canceled.
		setInsideArea();
		animationHandler.sendEmptyMessage(2);
	}

	public void dismissDialog() {
		// Both messages are queued in order, so recording stops before the dialog is dismissed.
		animationHandler.sendEmptyMessage(3);
		animationHandler.sendEmptyMessage(4);
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setInsideArea() {
		canceled = false;
		hintView.setText(ResourceHelper.getResourceId(context, "string", "str_voice_slide_cancel"));
	}

	public void setOutsideArea() {
		canceled = true;
		hintView.setText(ResourceHelper.getResourceId(context, "string", "str_voice_release_cancel"));
	}

	/**
	 * 1 for silence up to levelIds.length for the loudest input.
	 */
	int getLevel() {
		MediaRecorder recorder = voiceRecorder.getRecorder();
		int amplitude = 0;
		try {
			// getMaxAmplitude may throw when the recorder is not recording; that counts as
			// silence.
			amplitude = recorder == null ? 0 : recorder.getMaxAmplitude();
		} catch (RuntimeException e) {
		}
		// Amplitude 16384 gives 1 + 2 = 3, and 32767 gives 4; the min caps the level at
		// levelIds.length.
		return Math.min(levelIds.length, 1 + amplitude * levelIds.length / 32768);
	}

	/**
	 * Starts the level display from the lowest level.
	 */
	void startAnimation() {
		levelView.setBackground(context.getResources().getDrawable(levelIds[0]));
	}
}
