/*
 * Sets up the feedback screen on its activity. Back closes it; submit trims the text and either
 * shows an empty-text toast or posts the text to the server's feedback address off the main
 * thread. A toast reports the result, and only a successful post closes the screen, so after a
 * failure the text stays for another try.
 */
package com.torvivex.client.view;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torvivex.client.activity700.R;
import com.torvivex.client.task.UserTask;
import com.torvivex.client.util.NetHelper;

/**
 * The feedback screen: sends the text to the server; an empty text is refused.
 */
public class FeedBackView {
	private final Activity mActivity;

	public FeedBackView(Activity activity) {
		mActivity = activity;
	}

	public void initView() {
		mActivity.setContentView(R.layout.feedback_view);
		((TextView) mActivity.findViewById(R.id.title_text)).setText(R.string.feedback);
		View back = mActivity.findViewById(R.id.btn_left);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.finish();
			}
		});
		final EditText text = (EditText) mActivity.findViewById(R.id.feedback_text);
		mActivity.findViewById(R.id.feedback_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Because of the trim, text of only spaces counts as empty, and the trimmed text
				// is what gets sent.
				String feedback = text.getText().toString().trim();
				if (feedback.length() == 0) {
					Toast.makeText(mActivity, R.string.feedback_empty, Toast.LENGTH_SHORT).show();
				} else {
					// Each tap starts its own post; a tap while one is running starts another.
					send(feedback);
				}
			}
		});
	}

	private void send(final String feedback) {
		final String url = mActivity.getString(R.string.web_server) + "feedback";
		new UserTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// post throws on any non-200 reply or I/O error, and both become false here;
					// the reply body is ignored.
					NetHelper.post(url, feedback);
					return true;
				} catch (Exception e) {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean sent) {
				Toast.makeText(mActivity, sent ? R.string.feedback_sent : R.string.feedback_failed, Toast.LENGTH_SHORT).show();
				// On failure the screen stays open with the text still in the field.
				if (sent) {
					mActivity.finish();
				}
			}
		}.execute();
	}
}
