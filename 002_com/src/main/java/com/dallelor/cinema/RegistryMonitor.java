/*
 * Tracks the last-modified time of each subscribed registry key. When a registry update message
 * names a subscribed key whose time has advanced, it calls that key's listener. Both tables are
 * static and keyed by the subscribed key, so each key has at most one listener shared by all
 * instances.
 */
package com.dallelor.cinema;

import com.lanlarex.janoslib.messagepump.MessagePumpListener;
import com.lanlarex.janoslib.messagepump.SystemMsgTypes;
import com.dallelor.logger.FileLogger;
import com.dallelor.system.JANOS;
import com.dallelor.system.SystemMsg;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class RegistryMonitor implements MessagePumpListener
{
   private final static Hashtable<String,Long> _subscribedKeys = new Hashtable<String,Long>();
   private final static Hashtable<String,RegistryModifiedListener> _listeners = new Hashtable<String,RegistryModifiedListener>(); // by subscribed key
	
	public void subscribeToKey( String key, RegistryModifiedListener callback )
	{
		// A trailing slash is dropped so that "a/b/" and "a/b" share one entry; subscribing again
		// replaces the listener.
		if(key.endsWith("/"))
			key = key.substring(0, key.lastIndexOf("/"));
			
		_listeners.put(key, callback);
			
		// The current time is the baseline, so changes made before subscribing do not fire the
		// callback.
		long lastModified = JANOS.getRegistryLastModified(key);
		
		System.out.println("Last modified time for " + key + " was " + new Date(lastModified).toString());
		
      synchronized( _subscribedKeys )
      {
		   _subscribedKeys.put(key,new Long(lastModified));
      }
	}
	
	/**
	 * Implements MessagePumpListener interface.  This will be called when we receive
	 * a message thats been posted.  We should immediate parse it to take care of
	 * whatever work needs to be done
	 */
	@Override
	public void messageReceived( SystemMsg systemMsg )
	{
		switch (systemMsg.type)
		{
			case SystemMsgTypes.SM_REGUPDATE:
				String registryKey = new String(systemMsg.msg);
				
				Enumeration keys = _subscribedKeys.keys();
            while(keys.hasMoreElements())
				{
					String subscribedKey = (String)keys.nextElement();
					// This is a substring test, so subscribing to a/b matches updates for x/a/b/c
					// as well as for a/bc. The callback receives the full key from the message.
					if(-1 != registryKey.indexOf(subscribedKey))
					{
						FileLogger.info(Config.MESSAGE_PUMP_LOG, subscribedKey + " updated");
						
						long lastModified = JANOS.getRegistryLastModified(subscribedKey);
						long knownModified = _subscribedKeys.get(subscribedKey).longValue();
						
						System.out.println("Last modified time for " + subscribedKey + " was " + new Date(lastModified).toString());
						System.out.println(subscribedKey + " " + lastModified + " ?> " + knownModified);
						if(lastModified > knownModified)
						{
							System.out.println(subscribedKey + " needs to be updated since " + knownModified);
							
							// invoke the key's callback
							_listeners.get(subscribedKey).registryModified(registryKey);
							
                     // The time is stored only after the callback returns; if it throws, the next
                     // update is compared against the old time.
                     _subscribedKeys.put(subscribedKey, new Long(lastModified));
						}
					}
				}
				break;
		}
	}
}
