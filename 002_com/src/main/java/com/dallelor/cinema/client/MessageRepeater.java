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
		_timer.schedule(this, 0);
		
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
				_timer.schedule(this, _date);
			}
			
		} catch (Exception ex) {ExceptionHandler.logException(0, ex);}
	}
	
	
}
