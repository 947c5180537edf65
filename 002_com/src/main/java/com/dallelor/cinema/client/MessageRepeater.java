package com.dallelor.cinema.client;

import com.dallelor.janoslib.system.ExceptionHandler;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MessageRepeater extends TimerTask {
	
	private Timer _timer = null;
	private Date _date;
	private MessageEvent _messageEvent;
	
	private int _interval; // time in milliseconds
	private int _repetitions;
	
	private MessageRepeaterListener _listener;
	private TimerTask _nextRun; // a TimerTask runs once: each repetition is a task of its own
	
	
	public MessageRepeater(Timer timer, MessageRepeaterListener listener) {
		_timer = timer;
		_listener = listener;
	}
	
	public void start(String message, int repetitions, int interval) {
		System.out.println("Setting \"" + message + "\" for " + repetitions + " every " + interval + " seconds");
		_date = new Date();
		_messageEvent = new MessageEvent(this, message);
		
		_repetitions = repetitions;
		_interval = interval * 1000;
		schedule(_date);
		
	}

	private synchronized void schedule(Date time) {
		if (_nextRun != null) _nextRun.cancel();
		_nextRun = new TimerTask() {
			public void run() {
				MessageRepeater.this.run();
			}
		};
		_timer.schedule(_nextRun, time);
	}

	public synchronized boolean cancel() {
		if (_nextRun != null) _nextRun.cancel();
		return super.cancel();
	}
	
	public void run() {
		// run the task, then schedule the next run unless the repetitions are used up.
		// -1 repetitions stops the task.
		try {
			if (_repetitions == -1) return;
			if (_listener != null) {_listener.messageSendRequest(_messageEvent);}
			
			// 0 repetions means continuous looping until stopped by the user.
			if (_repetitions == 0 || --_repetitions > 0) {
				_date.setTime(_date.getTime() + _interval);
				schedule(_date);
			}
			
		} catch (Exception ex) {ExceptionHandler.logException(0, ex);}
	}
	
	
}
