/*
 * Measures elapsed wall-clock milliseconds per thread. setStartTime records the current time for
 * the calling thread in a shared Hashtable, and getElapsed reports the time since that mark.
 */
package com.lanlarex.janoslib.utils;

import java.util.Hashtable;

public class ThreadElapsed {

	private static final Hashtable<Thread, Long> THREADS_START_HASHTABLE = new Hashtable<>();

	public static void setStartTime() {
		Thread thread = Thread.currentThread();
		long now = System.currentTimeMillis();
		THREADS_START_HASHTABLE.put(thread, now);
	}

	public static String getElapsed() {
		Thread thread = Thread.currentThread();
		if (!THREADS_START_HASHTABLE.containsKey(thread)) {
			// A thread with no mark gets one now, so its first getElapsed reports about 0.
			setStartTime();
		}

		long now = System.currentTimeMillis();

		long elapsedSinceStart = now - THREADS_START_HASHTABLE.get(thread);

		// Gives e.g. "main, 250, " with a trailing separator, ready to prefix further text.
		return String.format("%s, %d, ", thread.getName(), elapsedSinceStart);
	}

}
