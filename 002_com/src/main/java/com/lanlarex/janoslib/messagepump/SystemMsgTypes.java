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

    public final static int SM_USER = 0x400;     // User Defined

    public static String getMessageNameByType(int type) {
        switch(type) {
            case 0x01: return "Shutdown";
            case 0x02: return "Probe";

            case 0x10: return "GC Run";
            case 0x11: return "Watchdog";
            case 0x12: return "Syslog";

            case 0x40: return "Registry Update";

            case 0x60: return "Web Server Startup";
            case 0x61: return "Web Server Shutdown";

            case 0x70: return "Protocol Command Message";
            case 0x71: return "Protocol Command Reesponse";

            case 0x80: return "Pipe Opened";
            case 0x81: return "Pipe Closed";

            default:
                if (type >= 0x400)
                    return "User Defined Type " + String.valueOf(type);
                else
                    return "Unknown Type " + String.valueOf(type);
        }
    }
}
