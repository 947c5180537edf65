package com.dallelor.logger;

import com.dallelor.janoslib.logging.AppLog;
import com.dallelor.janoslib.logger.FileLog;
import com.dallelor.janoslib.logger.LogOptions;
import com.dallelor.janoslib.logging.Logger;

/**
 * Convenience for logging various app related messages into seperate log files.
*/
public class FileLogger
{
    /**
     * Levels are single bits, so each can be tested on its own with a mask; ALL sets every bit.
     */
    public final static int ALL   = 0xff;
    public final static int DEBUG = 0x10;
    public final static int INFO  = 0x08;
    public final static int VITAL = 0x04;
    public final static int WARN  = 0x02;
    public final static int ERROR = 0x01;

    /**
     * Bit mask of enabled levels, checked by every log method before anything is written.
     */
    private static int LEVEL = ALL;
    private static final int FILESIZE_IN_KB = 32;

    /**
     * Assigns debug levels to filter messages
     * @param level ALL, DEBUG, INFO, VITAL, WARN, ERROR
    */
    public static void setDebugLevel( int level )
    {
        if( level == ALL )
        {
            LEVEL = ALL;
            vital("Debug Level Set to ALL");
        }

        else
        {
            // Turns one flag into a mask of it and every lower bit, e.g. INFO 0x08 gives 0x0F
            // (INFO, VITAL, WARN, ERROR) and DEBUG 0x10 gives 0x1F.
            LEVEL = (level << 1) - 1;

            // LEVEL is set before these calls, so the announcement passes through the new filter;
            // at WARN or ERROR the VITAL bit is off and nothing is logged.
            if( LEVEL >= DEBUG )
                vital("Debug Level Set to DEBUG");
            else if( LEVEL >= INFO )
                vital("Debug Level Set to INFO");
            else if( LEVEL >= VITAL )
                vital("Debug Level Set to IMPORTANT");
            else if( LEVEL >= WARN )
                vital("Debug Level Set to WARN");
            else
                vital("Debug Level Set to ERROR");
        }
    }

    private static Logger getLog( String filename )
    {
        return FileLog.getHalfBackupLog( new LogOptions(filename) );
    }

    private static String fixFilename( String filename )
    {
        // Lowercasing comes before the extension check, so "Comm.LOG" becomes "comm.log" without a
        // second extension, and "comm" becomes "comm.log".
        filename = filename.toLowerCase();

        if( !filename.endsWith(".log") )
            filename += ".log";

        return filename;
    }

    /**
     * Logs a debug message to default app log file
     * @param obj the information you want to log
     */
    public static void debug( Object obj )
    {
        // The level check comes first, so a filtered message never calls toString and a null obj
        // only throws when its level is enabled.
        if( (LEVEL & DEBUG) == 0 )
            return;
        AppLog.debug( obj.toString() );
    }

    /**
     * Logs a debug message to specified file
     * @param filename the filename to write message to
     * @param obj the information you want to log
     */
    public static void debug( String filename, Object obj )
    {
        if( (LEVEL & DEBUG) == 0 )
            return;
        filename = fixFilename( filename );
        Logger log = getLog(filename);
        log.debug( obj.toString() );
    }

    /**
     * Logs a info message to default log file
     * @param obj the information you want to log
     */
    public static void info( Object obj )
    {
        if( (LEVEL & INFO) == 0 )
            return;
        AppLog.info( obj.toString() );
    }

    /**
     * Logs a info message to specified file
     * @param filename the name of the file you wish to write to
     * @param obj the information you want to log
     */
    public static void info( String filename, Object obj )
    {
        if( (LEVEL & INFO) == 0 )
            return;
        filename = fixFilename( filename );
        Logger log = getLog(filename);
        log.info( obj.toString() );
    }

    /**
     * Logs a vital message to default log file
     * @param obj the information you want to log
     */
    public static void vital( Object obj )
    {
        if( (LEVEL & VITAL) == 0 )
            return;
        AppLog.vital( obj.toString() );
    }

    /**
     * Logs a vital message to specified file
     * @param filename the name of the file you wish to write to
     * @param obj the information you want to log
     */
    public static void vital( String filename, Object obj )
    {
        if( (LEVEL & VITAL) == 0 )
            return;
        filename = fixFilename( filename );
        Logger log = getLog(filename);
        log.vital( obj.toString() );
    }

    /**
     * Logs a warn message to default log file
     * @param obj the information you want to log
     */
    public static void warn( Object obj )
    {
        if( (LEVEL & WARN) == 0 )
            return;
        AppLog.warn( obj.toString() );
    }

    /**
     * Logs a warn message to specified file
     * @param filename the name of the file you wish to write to
     * @param obj the information you want to log
     */
    public static void warn( String filename, Object obj )
    {
        if( (LEVEL & WARN) == 0 )
            return;
        filename = fixFilename( filename );
        Logger log = getLog(filename);
        log.warn( obj.toString() );
    }

    /**
     * Logs a error message to default log file
     * @param obj the information you want to log
     */
    public static void error( Object obj )
    {
        if( (LEVEL & ERROR) == 0 )
            return;
        AppLog.error( obj.toString() );
    }

    /**
     * Logs a error message to specified file
     * @param filename the name of the file you wish to write to
     * @param obj the information you want to log
     */
    public static void error( String filename, Object obj )
    {
        if( (LEVEL & ERROR) == 0 )
            return;
        filename = fixFilename( filename );
        Logger log = getLog(filename);
        log.error( obj.toString() );
    }
}
