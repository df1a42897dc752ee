package am.open.chat.voice;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Runs on the looper it was created on. Message 1 repaints the level image and requeues itself
 * every 150 ms, 2 starts the recording and the loop, 3 stops both, 4 dismisses.
 */
final class VoiceRecordHandler extends Handler {
	private VoiceRecordDialog dialog;
	VoiceRecordHandler(VoiceRecordDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what)
		{
		case 1:
		{
			int level = dialog.getLevel();
			// getLevel() is 1-based here, so a level of 0 would index -1 and throw.
			int id = dialog.levelIds[level - 1];
			Log.i("test", "level : "+level+" id: "+id);
			// A level image not found in the host app has id 0 and is skipped.
			if (id > 0) {
				dialog.levelView.setBackground(dialog.context.getResources().getDrawable(id));
			}
			// Only message 3 removes this, so the loop runs until dismissDialog.
			dialog.animationHandler.sendEmptyMessageDelayed(1, 150);
		}
		break;
		case 2:
		{
			try {
				// If recording fails to start, the loop never begins and the error goes to the
				// listener.
				dialog.voiceRecorder.startRecording(VoiceRecordDialog.recordKey);
				dialog.startAnimation();
				dialog.animationHandler.sendEmptyMessage(1);
			} catch (Exception e) {
				if (dialog.errorListener != null) {
					dialog.errorListener.onError(e.getMessage());
				}
			}
		}
		break;
		case 3:
		{
			// Dropping pending 1 messages ends the self-rescheduling repaint loop.
			dialog.animationHandler.removeMessages(1);
		  	try {
            		    dialog.voiceRecorder.stopRecording();
		  	} catch (Exception e) {
				if (dialog.errorListener != null) {
					dialog.errorListener.onError(e.getMessage());
				}
		  	}
		}
		break;
		case 4:
		{
		  	// Runs after message 3, since messages sent with no delay are handled in the order
		  	// sent.
		  	dialog.dismiss();
		}
		break;
		}
	}
}
