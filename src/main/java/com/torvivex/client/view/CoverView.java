package com.torvivex.client.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.torvivex.client.activity700.DealsListActivity;
import com.torvivex.client.activity700.GuideActivity;
import com.torvivex.client.activity700.R;
import com.torvivex.client.util.SharedPreUtil;

/**
 * The splash: shows the cover, then moves on to the guide on the first run, else to the deals list.
 */
public class CoverView {
	/**
	 * How many milliseconds the cover stays before mNext runs.
	 */
	private static final long DELAY_MS = 1500;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Activity mActivity = null;
	/**
	 * Reads mActivity when it runs, so initView must come before setView.
	 */
	private final Runnable mNext = new Runnable() {
		@Override
		public void run() {
			if (SharedPreUtil.isGuideSeen(mActivity)) {
				enterDealsList(mActivity);
			} else {
				mActivity.startActivity(new Intent(mActivity, GuideActivity.class));
			}
			// The cover finishes in both branches, so Back does not return to it.
			mActivity.finish();
		}
	};

	/** Opens the deals list that the app starts with. */
	public static void enterDealsList(Activity activity) {
		Intent intent = new Intent(activity, DealsListActivity.class);
		intent.putExtra("title", activity.getString(R.string.home_list_title));
		intent.putExtra("id", activity.getString(R.string.home_list_id));
		activity.startActivity(intent);
	}

	public void initView(Activity activity) {
		mActivity = activity;
	}

	public void setView() {
		mActivity.setContentView(R.layout.cover_view);
		mHandler.postDelayed(mNext, DELAY_MS);
	}

	/**
	 * Must be called when the cover goes away. Otherwise mNext still opens the next screen after
	 * 1500 ms.
	 */
	public void myGc() {
		mHandler.removeCallbacks(mNext);
	}
}
