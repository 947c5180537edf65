package com.dallelor.janoslib.system;

import com.dallelor.janoslib.logging.AppLog;
import com.dallelor.system.Watchdog;

/**
 * The running application.
 */
public class Application {

    /**
     * Names the application after its assembly information and sets up its logs.
     */
    public static void init(AssemblyBase assemblyInfo) {
        EnvironmentHash.put("appname", AssemblyBase.getName());
        AppLog.init(AssemblyBase.getName());
    }

    /**
     * @return the application's name, as Application.init or JanosApplication.exec keep it; null before that
     */
    public static String getAppName() {
        return (String) EnvironmentHash.get("appname");
    }

    public static String getAppVersion() {
        return AssemblyInfoBase.getVersion();
    }

    /**
     * Starts a watchdog that takes the action when this application stops feeding it for two minutes.
     */
    public static void enableApplicationWatchdog(int action) {
        Watchdog watchdog = new Watchdog(getAppName());
        watchdog.setAction(action);
        watchdog.setDuration(2 * 60 * 1000);
        watchdog.activate();

        Thread feeder = new Thread(() -> {
            while (true) {
                watchdog.refresh();
                try {
                    Thread.sleep(watchdog.getDuration() / 2);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        }, "application watchdog");
        feeder.setDaemon(true);
        feeder.start();
    }
}
