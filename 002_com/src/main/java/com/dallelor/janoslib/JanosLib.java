package com.dallelor.janoslib;

public class JanosLib
{
    private static final String VERSION = "16.0./*//*/2889";
    private static final String BUILD_TIME = "build-time:" + "03/25/22 11:16 EDT";

    public static String getVersion()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < VERSION.length(); i++)
        {
            char c = VERSION.charAt(i);
            if ((c != '+') && (c != '/') && (c != '*'))
            {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    public static String getBuildTime()
    {
        int colonIndex = BUILD_TIME.indexOf(":");
        String buildTime = BUILD_TIME.substring(colonIndex+1);
        return buildTime;
    }
}
