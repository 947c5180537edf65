package com.dallelor.janoslib.system;

/**
 * Base class of an application's assembly information. The derived class sets NAME, UUID, VERSION and
 * BUILD_TIME in its static block.
 */
public class AssemblyInfoBase {

    protected static String NAME;
    protected static String UUID;
    protected static String VERSION; // '+', '/' and '*' characters are dropped from the reported version
    protected static String BUILD_TIME; // "build-time:" + date

    public static String getName() {
        return NAME;
    }

    public static String getVersion() {
        return VERSION.replaceAll("[+/*]", "");
    }

    public static String getBuildTime() {
        return BUILD_TIME.substring(BUILD_TIME.indexOf(':') + 1);
    }
}
