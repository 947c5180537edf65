/*
 * Routes application logging through three static Logger fields: a main log, an error log and a
 * debug log. init must run first, because the level methods check for null fields and pass the
 * problem to JanosApplication.fatal before writing. Exceptions are split: the main log gets a
 * one-line summary naming the error log's file, and the error log gets the full entry.
 */
package com.dallelor.janoslib.logging;

import com.dallelor.janoslib.system.JanosApplication;

public class AppLog {

    private static Logger LOG = null;
    private static Logger ERROR_LOG = null; // only written in error conditions
    private static Logger DEBUG_LOG = null;

    /**
     * Names are lowercased, so init("MyApp") yields "myapp.log", "myapp_errors.log" and
     * "/temp/myapp_debug.log"; calling it again reassigns all three fields.
     */
    public static void init(String applicationName) {
        LOG = Logger.getLogger(applicationName.toLowerCase() + ".log");
        ERROR_LOG = Logger.getLogger(applicationName.toLowerCase() + "_errors.log");
        DEBUG_LOG = Logger.getLogger("/temp/" + applicationName.toLowerCase() + "_debug.log");
    }

    public static void printf(String format, Object... params) {
        LOG.printf(format, params);
    }

    public static Logger getLog() {
        return LOG;
    }

    public static Logger getErrorLog() {
        return ERROR_LOG;
    }

    public static Logger getDebugLog() {
        return DEBUG_LOG;
    }

    public static void vital(Object object) {
        if (null == LOG) {
            throwAppLogNotDefinedException();
        }
        LOG.vital(object);
    }

    public static void debug(Object object) {
        if (null == DEBUG_LOG) {
            throwAppLogNotDefinedException();
        }
        DEBUG_LOG.debug(object);
    }

    public static void info(Object object) {
        // The one-argument form always passes false for the remote syslog flag.
        info(object, false);
    }

    public static void info(Object object, boolean sendToRemoteSyslog) {
        if (null == LOG) {
            throwAppLogNotDefinedException();
        }
        LOG.info(object, sendToRemoteSyslog);
    }

    public static void notice(Object object) {
        if (null == LOG) {
            throwAppLogNotDefinedException();
        }
        LOG.notice(object);
    }

    public static void warn(Object object) {
        if (null == LOG) {
            throwAppLogNotDefinedException();
        }
        LOG.warn(object);
    }

    public static void error(Object object) {
        if (null == LOG) {
            throwAppLogNotDefinedException();
        }

        // A Throwable whose static type is Object lands here rather than in error(Exception), so
        // it is tested at run time and split the same way.
        if (object instanceof Throwable) {
            LOG.error(String.format("%s - check %s for more details", object.toString(), ERROR_LOG.getFilename()));
            ERROR_LOG.error(object, (Throwable) object);
        } else {
            LOG.error(object);
        }
    }

    public static void error(Exception ex) {
        if (null == LOG || null == ERROR_LOG) {
            throwAppLogNotDefinedException();
        }

        // With a null or empty message, no summary line reaches the main log, but the exception is
        // still written to the error log.
        if (null != ex.getMessage() && !"".equals(ex.getMessage())) {
            LOG.error(String.format("%s - check %s for more details", ex.getMessage(), ERROR_LOG.getFilename()));
        }
        ERROR_LOG.error(ex);
    }

    public static void error(Object object, Throwable ex) {
        if (null == LOG || null == ERROR_LOG) {
            throwAppLogNotDefinedException();
        }

        if (null != ex.getMessage() && !"".equals(ex.getMessage())) {
            LOG.error(String.format("%s - check %s for more details", ex.getMessage(), ERROR_LOG.getFilename()));
        }
        ERROR_LOG.error(object, ex);
    }

    /**
     * Every level method shares this, so an uninitialised call always reports the same message.
     */
    private static void throwAppLogNotDefinedException() {
        JanosApplication.fatal("AppLog has not been defined.  Please use AppLog.init()");
    }
}
