package app.util;

/**
 * Delivers a notification posted off the main thread on the main thread.
 */
final class NotificationTask implements Runnable {
	private final NotificationCenter.Topic topic;
	/**
	 * Passed to dispatch as given, null included.
	 */
	private final Object data;

	NotificationTask(NotificationCenter owner, NotificationCenter.Topic topic, Object data) {
		this.topic = topic;
		this.data = data;
	}

	@Override
	public final void run() {
		// Dispatch happens on whatever thread runs this Runnable.
		topic.dispatch(data);
	}
}
