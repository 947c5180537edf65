package com.dallelor.janoslib.system;

/**
 * The running application.
 */
public class Application {

    /**
     * @return the application's name, as JanosApplication.exec keeps it in the environment; null before that
     */
    public static String getAppName() {
        return (String) EnvironmentHash.get("appname");
    }
}
