/*
 * Forwards registry-update messages from the message pump to RegistryMessageListener objects. The
 * first addListener call registers the one shared instance with MessagePumpEngine and starts the
 * engine. messageReceived then passes each update's key to every listener.
 */
package com.lanlarex.janoslib.messagepump;

import com.dallelor.janoslib.logging.Logger;
import com.dallelor.janoslib.logger.SystemOutLog;
import com.dallelor.janoslib.messaging.RegistryMessageListener;
import com.dallelor.system.SystemMsg;

import java.util.concurrent.CopyOnWriteArrayList;

public class RegistryModifiedHandler implements MessagePumpListener {
    private static final RegistryModifiedHandler INSTANCE = new RegistryModifiedHandler();

    private static final Logger LOG = SystemOutLog.getLogger();
    /**
     * The copy-on-write list lets listeners be added while messageReceived iterates, without a
     * lock.
     */
    private static final CopyOnWriteArrayList<RegistryMessageListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static boolean AddedToMessgePump = false;

    public static void addListener(RegistryMessageListener listener) {
        LISTENERS.add(listener);
        LOG.info(String.format("   added registry handler = %s", listener.getClass().getName()));

        if (!AddedToMessgePump) {
            MessagePumpEngine.addListener(INSTANCE);
            MessagePumpEngine.start();
            AddedToMessgePump = true;
        }
    }

    @Override
    public void messageReceived(SystemMsg systemMsg) {
        if (SystemMsgTypes.SM_REGUPDATE != systemMsg.type)
            return;

        // The whole payload is decoded with the platform default charset and, unlike the engine's
        // log text, is not trimmed.
        String registryKey = new String(systemMsg.msg);

        for (RegistryMessageListener listener : LISTENERS)
            listener.registryMessageReceived(registryKey);
    }
}
