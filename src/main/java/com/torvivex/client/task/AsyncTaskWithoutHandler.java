package com.torvivex.client.task;

import android.content.Context;

import com.torvivex.client.util.LogUtil;

/**
 * Runs the registered callback on a worker thread. It delivers no result: the callback posts to its
 * own handler.
 */
public class AsyncTaskWithoutHandler extends UserTask<Integer, Void, Integer> {
	private TaskCallback<Integer, Void, Integer> mCallback = null;

	/**
	 * The context is not used.
	 */
	public AsyncTaskWithoutHandler(Context context) {
	}

	public void registerCallback(TaskCallback<Integer, Void, Integer> callback) {
		mCallback = callback;
	}

	@Override
	protected Integer doInBackground(Integer... params) {
		try {
			// registerCallback must be called before execute. Otherwise the NullPointerException
			// is caught and logged, and the result is null.
			return mCallback.call(this, params);
		} catch (Exception e) {
			LogUtil.e("AsyncTaskWithoutHandler", e.toString());
			return null;
		}
	}
}
