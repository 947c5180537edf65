/*
 * Moves system messages from one MessagePump to registered listeners with two daemon threads that
 * start creates once. The queue thread opens the pump, blocks for each message and puts it on a
 * BlockingQueue. The notifier thread takes each message off that queue, logs it when LOG is set,
 * and hands it to every listener in registration order. postMessage starts the threads on demand
 * while the pump is not yet open, then posts through the same pump. The MESSAGE_PUMP monitor
 * serialises start and postMessage, and LISTENERS is locked both for adding and for dispatch.
 */
package com.lanlarex.janoslib.messagepump;

import com.lanlarex.janoslib.collections.BlockingQueue;
import com.dallelor.janoslib.logging.Logger;
import com.dallelor.janoslib.logger.SystemOutLog;
import com.dallelor.system.MessagePump;
import com.dallelor.system.SystemMsg;

import java.util.ArrayList;

public class MessagePumpEngine  {
    private static final Logger LOG = null;

    private static boolean PumpOpen = false;
    private static final MessagePump MESSAGE_PUMP = new MessagePump();
    private static final BlockingQueue<SystemMsg> BLOCKING_QUEUE = new BlockingQueue<>();
    private static final ArrayList<MessagePumpListener> LISTENERS = new ArrayList<>();

    private static Thread _messagePumpThread;
    private static Thread _messageNotifierThread;

    private MessagePumpEngine() {
        BLOCKING_QUEUE.setName("MessagePumpEngineQueue");
    }

    /**
     * Falls back to the shared standard-output logger while LOG is null.
     */
    public static Logger getLog() {
        if (null != LOG)
            return LOG;

        return SystemOutLog.getLogger();
    }

    public static void addListener(MessagePumpListener listener) {
        // Because dispatch holds the same lock, a new listener waits until any delivery in
        // progress has finished.
        synchronized(LISTENERS) {
            LISTENERS.add(listener);
        }
    }

    public static void start() {
        synchronized (MESSAGE_PUMP) {
            // Each thread is created only while its field is null, so later calls to start,
            // including those from postMessage before the pump is open, create no further threads.
            if (null == _messagePumpThread) {
                _messagePumpThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        openPump();
                        while (true) {
                            // this method will not release until a message has been posted to the pump
                            SystemMsg systemMsg = MESSAGE_PUMP.getMessage();
                            MESSAGE_PUMP.postMessage(systemMsg);

                            try {
                                // A failed put is only printed; that message is dropped and the
                                // loop waits for the next one.
                                BLOCKING_QUEUE.put(systemMsg);
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });

                _messagePumpThread.setName(MessagePumpEngine.class.getName() + ":queue");
                // As daemon threads, neither loop keeps the JVM alive on its own.
                _messagePumpThread.setDaemon(true);
                _messagePumpThread.start();
            }

            if (null == _messageNotifierThread) {
                _messageNotifierThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (true) {
                            try {
                                SystemMsg systemMsg = BLOCKING_QUEUE.get();

                                try {
                                    String messageName = SystemMsgTypes.getMessageNameByType(systemMsg.type);
                                    String contents = "";

                                    // Only user-defined types (0x400 and up) have their payload
                                    // decoded with the platform default charset and trimmed; e.g.
                                    // type 1024 with payload "go " logs as "(1024) User Defined
                                    // Type 1024: go".
                                    if (SystemMsgTypes.SM_USER <= systemMsg.type) contents = ": " + new String(systemMsg.msg).trim();

                                    if (null != LOG) {
                                        LOG.info(String.format("(%d) %s%s", systemMsg.type, messageName, contents));
                                    }
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                synchronized(LISTENERS) {
                                    for (MessagePumpListener listener : LISTENERS) {
                                        // Each listener call is guarded on its own, so a listener
                                        // that throws does not stop delivery to the ones after it.
                                        try {
                                            listener.messageReceived(systemMsg);
                                        }
                                        catch(Throwable ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }

                                // Pauses one millisecond after each delivered message before
                                // taking the next.
                                Thread.sleep(1);
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });

                _messageNotifierThread.setName(MessagePumpEngine.class.getName() + ":notifier");
                _messageNotifierThread.setDaemon(true);
                _messageNotifierThread.start();
            }
        }
    }

    public static void postMessage(SystemMsg msg) {
        synchronized (MESSAGE_PUMP) {
            // PumpOpen is set by the queue thread only after it opens the pump, so it can still be
            // false just after start returns.
            if (!PumpOpen)
                start();

            MESSAGE_PUMP.postMessage(msg);
        }
    }

    /**
     * Runs on the queue thread before its first getMessage, and PumpOpen becomes true only after
     * open returns.
     */
    private static void openPump() {
        System.out.println("open the message pump and start monitoring.\r\n");
        MESSAGE_PUMP.open();
        PumpOpen = true;
    }
}
