/*
 * Holds process-wide key/value data in one lazily created instance, with every access synchronized
 * on that instance so threads can share it; nothing is written to storage.
 */
package com.jalsalin.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 进程内的会话数据，不持久化
 */
public class Session {

	private static Session session;
	private final Map<Object, Object> values = new HashMap<Object, Object>();

	/**
	 * Synchronized on the class, so concurrent first calls still create only one instance.
	 */
	public static synchronized Session getSession() {
		if (session == null) {
			session = new Session();
		}
		return session;
	}

	public synchronized boolean hasKey(Object key) {
		return values.containsKey(key);
	}

	public synchronized Object get(Object key) {
		return values.get(key);
	}

	public synchronized void put(Object key, Object value) {
		values.put(key, value);
	}

	public synchronized void remove(Object key) {
		values.remove(key);
	}
}
