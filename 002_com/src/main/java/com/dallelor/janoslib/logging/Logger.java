package com.dallelor.janoslib.logging;

import com.dallelor.janoslib.text.QuickDateFormat;
import com.dallelor.janoslib.utils.ExceptionUtils;
import com.dallelor.janoslib.utils.FileUtils;
import com.dallelor.system.JANOS;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * A log file: one line per entry with its time and level. A file that would grow past 64 KB is first moved
 * to its .bak name, so that the log and its backup hold the latest entries. A path that starts with '/' is
 * rooted at the device's file system, which is the working directory here.
 */
public class Logger {

    private static final Hashtable<String, Logger> LOGGERS = new Hashtable<>();
    static final int MAX_SIZE = 64 * 1024;

    private final String _filename;
    private final File _file;

    protected Logger(String filename) {
        _filename = filename;
        _file = new File(filename.startsWith("/") ? filename.substring(1) : filename);
        if (null != _file.getParentFile()) {
            _file.getParentFile().mkdirs();
        }
    }

    public static synchronized Logger getLogger(String filename) {
        return LOGGERS.computeIfAbsent(filename, Logger::new);
    }

    public String getFilename() {
        return _filename;
    }

    public void printf(String format, Object... params) {
        info(String.format(format, params));
    }

    public void debug(Object object) {
        log("DEBUG", object);
    }

    public void info(Object object) {
        log("INFO", object);
    }

    public void info(Object object, boolean sendToRemoteSyslog) {
        info(object);
        if (sendToRemoteSyslog) {
            JANOS.syslog(String.valueOf(object));
        }
    }

    public void notice(Object object) {
        log("NOTICE", object);
    }

    public void warn(Object object) {
        log("WARN", object);
    }

    public void vital(Object object) {
        log("VITAL", object);
    }

    public void error(Object object) {
        log("ERROR", object);
    }

    public void error(Object object, Throwable ex) {
        log("ERROR", object + "\r\n" + ExceptionUtils.getStackTrace(ex));
    }

    private void log(String level, Object object) {
        write(String.format("%s, %s, %s\r\n", QuickDateFormat.getDefault().format(), level, object));
    }

    protected synchronized void write(String entry) {
        try {
            if (MAX_SIZE < _file.length() + entry.length()) {
                File backup = new File(_file.getPath() + ".bak");
                backup.delete();
                _file.renameTo(backup);
            }
            FileUtils.appendAllBytes(_file.getPath(), entry.getBytes());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
