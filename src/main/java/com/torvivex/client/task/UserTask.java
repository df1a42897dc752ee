/*
 * All tasks share one cached thread pool, so several may run at once in no set order. Each result
 * reaches the main looper through one shared Handler. cancel only suppresses that delivery;
 * doInBackground still runs to its end.
 */
package com.torvivex.client.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread, then onPostExecute on the main thread.
 */
public abstract class UserTask<Params, Progress, Result> {
	public interface TaskCallback<Params, Progress, Result> {
		Result call(UserTask<Params, Progress, Result> task, Params[] params) throws Exception;
	}

	/**
	 * The cached pool creates threads as needed and reuses idle ones, so tasks never queue behind
	 * each other.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	/**
	 * volatile so that a cancel from any thread is seen by the main-thread check.
	 */
	private volatile boolean mCancelled = false;

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	/** After cancel, onPostExecute is not called. */
	public void cancel() {
		mCancelled = true;
	}

	public final UserTask<Params, Progress, Result> execute(final Params... params) {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Result result = doInBackground(params);
				MAIN.post(new Runnable() {
					@Override
					public void run() {
						// This is checked on the main thread just before delivery, so a cancel
						// made before this runnable runs drops the result.
						if (!mCancelled) {
							onPostExecute(result);
						}
					}
				});
			}
		});
		// Returns this so the caller can keep the task for a later cancel.
		return this;
	}
}
