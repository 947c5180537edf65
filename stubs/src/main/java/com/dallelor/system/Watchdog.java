/*
 * Stand-in for the device runtime (JANOS): the application watchdog. It keeps its settings and never acts:
 * on the device an expired watchdog runs its action (4 = reboot).
 */
package com.dallelor.system;

public class Watchdog {

	private final String _name;
	private int _action;
	private long _duration;

	public Watchdog(String name) {
		_name = name;
	}

	public int getAction() {
		return _action;
	}

	public void setAction(int action) {
		_action = action;
	}

	public long getDuration() {
		return _duration;
	}

	public void setDuration(long duration) {
		_duration = duration;
	}

	public void activate() {
		System.out.println(String.format("watchdog %s active: action %d after %d ms", _name, _action, _duration));
	}

	public void refresh() {
	}

	public void deactivate() {
		System.out.println(String.format("watchdog %s inactive", _name));
	}
}
