/*
 * Defines the numeric system message types and maps each to a readable name. MessagePumpEngine
 * uses the names in its log lines and treats values from SM_USER up as user messages whose payload
 * is shown.
 */
package com.lanlarex.janoslib.messagepump;

public class SystemMsgTypes {
    public final static int SM_SHUTDOWN = 1;

    public final static int SM_PROBE = 2;

    public final static int SM_GCRUN = 0x10;
    public final static int SM_WATCHDOG = 0x11;
    public final static int SM_SYSLOG = 0x12;

    public final static int SM_REGUPDATE = 0x40;

    public final static int SM_WEBSTARTUP = 0x60;
    public final static int SM_WEBSHUTDOWN = 0x61;

    public final static int SM_PROTCMDMSG = 0x70;
    public final static int SM_PROTCMDRESP = 0x71;

    public final static int SM_PIPEOPEN = 0x80;
    public final static int SM_PIPECLOSE = 0x81;

    /**
     * Acts as a threshold rather than a single type: every value from 0x400 (1024) up counts as
     * user defined.
     */
    public final static int SM_USER = 0x400;     // User Defined

    public static String getMessageNameByType(int type) {
        switch(type) {
            case SM_SHUTDOWN: return "Shutdown";
            case SM_PROBE: return "Probe";

            case SM_GCRUN: return "GC Run";
            case SM_WATCHDOG: return "Watchdog";
            case SM_SYSLOG: return "Syslog";

            case SM_REGUPDATE: return "Registry Update";

            case SM_WEBSTARTUP: return "Web Server Startup";
            case SM_WEBSHUTDOWN: return "Web Server Shutdown";

            case SM_PROTCMDMSG: return "Protocol Command Message";
            case SM_PROTCMDRESP: return "Protocol Command Reesponse";

            case SM_PIPEOPEN: return "Pipe Opened";
            case SM_PIPECLOSE: return "Pipe Closed";

            default:
                // Values without a case end up here; e.g. 0x401 gives "User Defined Type 1025",
                // while 0x13 gives "Unknown Type 19".
                if (type >= SM_USER)
                    return "User Defined Type " + String.valueOf(type);
                else
                    return "Unknown Type " + String.valueOf(type);
        }
    }
}
