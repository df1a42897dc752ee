/*
 * A process-wide publish/subscribe hub: observers subscribe to a named topic, and post hands a
 * payload to that topic's observers. The topic map is touched only under the instance lock, while
 * delivery runs outside it. Delivery happens either directly when already on the main thread, or
 * through AppContext's handler as a NotificationTask otherwise.
 */
package app.util;

import app.runtime.AppContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

final public class NotificationCenter {
	final class Topic extends Observable {
		public final void dispatch(Object data) {
			// Observable.notifyObservers does nothing unless the changed flag is set, so it is
			// raised before each dispatch.
			setChanged();
			notifyObservers(data);
		}
	}
	
	private static volatile NotificationCenter instance = null;
	
	/**
	 * Guarded by this object, since posts come from background threads too.
	 */
	private HashMap<String, Topic> topics = new HashMap<>();
	
	private NotificationCenter() {		
	}
	
	public static NotificationCenter getInstance() {
		// The unlocked first check relies on the volatile field; the second check under the class
		// lock stops two threads from both creating an instance.
		if (instance == null) {
			synchronized (NotificationCenter.class) {
				if (instance == null)
					instance = new NotificationCenter();
			}
		}
		return instance;
	}
	
	private synchronized void unsubscribe(String topicName, Observer observer) {
		Observable t = topics.get(topicName);
		if (t != null) {
			t.deleteObserver(observer);
			// A topic is dropped once its last observer leaves, and subscribe recreates it on
			// demand.
			if (t.countObservers() == 0)
				topics.remove(topicName);	  
		}
	}

	public final synchronized void removeTopic(String name) {
		Observable t = topics.get(name);
		if (t != null)
			topics.remove(name);
	}

	public final void post(String name, Object data) {
		System.out.println("post Notification:" + name);
		Topic t;
		// Only the lookup is locked; a topic removed right after this still receives this post.
		synchronized (this) {
			t = topics.get(name);
		}
		if (t != null) {
			// Observers are always notified on the main thread.
			if (AppContext.isMainThread())
				t.dispatch(data);
			else
				AppContext.getHandler().post(new NotificationTask(this, t, data));
		}
	}

	public final synchronized void subscribe(String name, Observer observer) {
		Topic t = topics.get(name);
		if (t == null) {
			t = new Topic();
			topics.put(name, t);
		}
		t.addObserver(observer);
	}

	public final synchronized void unsubscribeAll(Observer observer) {
		// Removal goes through the iterator so emptied topics can be dropped mid-loop without
		// ConcurrentModificationException.
		for (Iterator<Map.Entry<String, Topic>> iterator = topics.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, Topic> entry = iterator.next();
			Topic topic = entry.getValue();
			topic.deleteObserver(observer);
			if (topic.countObservers() == 0)
				iterator.remove();
		}	
	}

	public final void postEmpty(String name) {
		post(name, null);
	}
}
