/*
 * Provides the startup sequence and watchdog handling for applications on JANOS. A subclass
 * supplies init, run and shouldPreventDuplicateInstance, then calls exec with itself and its
 * assembly info. exec handles --version and -q, then records name, version and process data in the
 * registry and the environment hash. It logs a banner to syslog, AppLog and a rotating boot log,
 * and enforces single-instance when asked. Finally it calls init, configures the watchdog and
 * starts it before run. The static _janosApplication set in exec backs getName. Any exception
 * escaping startup or run ends in fatal, which exits with -1.
 */
package com.dallelor.janoslib.system;

import com.dallelor.janoslib.JanosLib;
import com.dallelor.janoslib.logging.AppLog;
import com.dallelor.janoslib.text.JDateFormat;
import com.dallelor.janoslib.text.QuickDateFormat;
import com.dallelor.janoslib.utils.ApplicationUtils;
import com.dallelor.janoslib.utils.ExceptionUtils;
import com.dallelor.janoslib.utils.FileUtils;
import com.dallelor.system.JANOS;
import com.dallelor.system.Watchdog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
* Abstract base class for applications running on the JANOS platform.
*/
@SuppressWarnings("serial")
public abstract class JanosApplication
{
    // -- Members --
    
    public static long ApplicationStart = System.currentTimeMillis();
    
    // -- Protected Constructors --
    
    /**
     * Constructor for derived classes
     */
    protected JanosApplication()
    {
    }
    
    // -- Public Methods --
    
    /**
     * @return Friendly name of this application
     */
    public static String getName()
    {
        // Valid only after exec has assigned _janosApplication; earlier calls throw
        // NullPointerException on the static field.
        return _janosApplication._assemblyInfo.getName();
    }
    
    /**
     * @return True if this application doesn't allow more than one instance 
     * of itself running simultaneously
     */
    public abstract boolean shouldPreventDuplicateInstance();
    
    // -- Public Methods --
    
    /**
     * Parses command line arguments, initializes AppLog and the registry
     * information, then initializes and runs the application.
     * @param args The arguments the application was called with
     */
    @SuppressWarnings("all")
    public static void exec(JanosApplication janosApplication, AssemblyInfoBase assemblyInfo, String[] args)
    {
        try
        {
            // Only a single argument equal to "--version" triggers this path; it prints and exits
            // with 0 before any registry write, logging or instance check.
            if (1 == args.length && "--version".equals(args[0]))
            {
                String versionString = String.format(
                    "%s v%s (built %s)\nusing JanosLib v%s (built %s)", 
                    AssemblyInfoBase.getName(),
                    assemblyInfo.getVersion(),
                    assemblyInfo.getBuildTime(),
                    JanosLib.getVersion(),
                    JanosLib.getBuildTime());
                
                System.out.println(versionString);
                
                System.exit(0);
            }
            
            // check for -q quiet parameter
            for (String arg : args)
            {
                // "-q" may appear at any position. It swaps stdout and stderr for discarding
                // streams, so later printlns, printed stack traces and fatal's message are all
                // lost.
                if ("-q".equals(arg)) 
                {
                    System.setOut(new PrintStream(OutputStream.nullOutputStream()));
                    System.setErr(new PrintStream(OutputStream.nullOutputStream()));
                }
            }
            
            // Must come before logBanner, configureWatchdog and getName, which all read the
            // assembly info through these references.
            _janosApplication = janosApplication;
            janosApplication._assemblyInfo = assemblyInfo;
            
            // setup base registry root
            _registryRoot = String.format("AppData/%s/", assemblyInfo.getName());
            
            // initialize AppLog service logging
            AppLog.init(assemblyInfo.getName());
            
            // setup runtime application information
            JANOS.setRegistryString(_registryRoot + "$Name", assemblyInfo.getName());
            JANOS.setRegistryString(_registryRoot + "$Version", janosApplication._assemblyInfo.getVersion());
            JANOS.setRegistryString(_registryRoot + "$BuildTime", janosApplication._assemblyInfo.getBuildTime());
            JANOS.setRegistryString(_registryRoot + "$JanosLibVersion", JanosLib.getVersion());
            JANOS.setRegistryString(_registryRoot + "$JanosLibBuildTime", JanosLib.getBuildTime());
            
            // Rewritten on every start, so the registry holds the latest start time in epoch
            // milliseconds and the current process ID.
            JANOS.setRegistryString(_registryRoot + "$ExecutionTime", String.valueOf(System.currentTimeMillis()));
            JANOS.setRegistryString(_registryRoot + "$pid", String.valueOf(JANOS.getProcessID()));
            
            System.out.println("Environment size: " + EnvironmentHash.size());
            // EnvironmentHash lower-cases keys on put and get, so this entry can be read back as
            // "appName" or "APPNAME" as well.
            EnvironmentHash.put("appname",assemblyInfo.getName());
            System.out.println("Environment size: " + EnvironmentHash.size());
            
            System.out.println("appname: " + EnvironmentHash.get("appname"));

            _isBackground = ApplicationUtils.isBackground();
            
            janosApplication.logBanner();
            
            // A foreground launch pauses two seconds before registering the process; background
            // launches skip it.
            boolean isForeground = !_isBackground;
            if (isForeground)
            {
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ex)
                {
                    // do nothing
                }
            }
            
            int runningInstances = JANOS.registerProcess(assemblyInfo.getName());
            
            // With a count of 2 or more and a subclass that refuses duplicates, this process logs
            // and exits with -1 before init runs; a count of 1 proceeds.
            if (janosApplication.shouldPreventDuplicateInstance() &&
                1 < runningInstances)
            {
                AppLog.error("another instance of " + assemblyInfo.getName() + " is running");
                System.exit(-1);
            }
            
            janosApplication.init(args);
            
            // ApplicationStart is set when the class is initialized, so the figure includes the
            // foreground pause. Example: 3450 ms logs "Application Loaded in 3.45 seconds".
            double elapsedSeconds = (System.currentTimeMillis() - ApplicationStart) / 1000.0;
            
            AppLog.info(String.format("Application Loaded in %.2f seconds", elapsedSeconds));
            
            // Must precede start, because start activates _watchdog and would throw
            // NullPointerException on a null field.
            janosApplication.configureWatchdog();
            
            janosApplication.start();
        }
        catch (Exception ex)
        {
            ex.printStackTrace(System.err);
            
            fatal(ex);
        }
    }
    
    /**
     * Sets up the watchdog for this application
     */
    public final void configureWatchdog()
    {
        _watchdog = new Watchdog(_assemblyInfo.getName());
        
        System.out.println("watchdog action: " + _watchdog.getAction());

        _watchdog.setAction(4);
        // 2 * 60 * 1000 = 120000 ms, the span runForever halves for its refresh interval.
        _watchdog.setDuration(2 * 60 * 1000);
    }

    /**
     * Initializes derived class
     */
    public abstract void init(String[] args);

    /**
     * Runs the derived application
     */
    public abstract void run() throws InterruptedException;

    /**
     * Determines if this process is running in a foreground/background
     */
    private static boolean _isBackground = false;

    /**
     * Registry root for this application's runtime information
     */
    private static String _registryRoot = "";

    /**
     * Reference to the derived application instance
     */
    private static JanosApplication _janosApplication;

    /**
     * Handle to the watchdog
     */
    private Watchdog _watchdog;
    
    /**
     * Applications assembly information
     */
    private AssemblyInfoBase _assemblyInfo;

    /**
     * Date format for boot log entries
     */
    private static final JDateFormat DATE_FORMAT = new JDateFormat().includeMilliseconds(true); 

    /**
     * Logs the startup banner
     */
    private void logBanner()
    {
        // Startup banner for log file.
        String versionString = String.format(
            "%s v%s (built %s) using JanosLib v%s (built %s) running on JANOS %s",
            _assemblyInfo.getName(),
            _assemblyInfo.getVersion(),
            _assemblyInfo.getBuildTime(),
            JanosLib.getVersion(),
            JanosLib.getBuildTime(),
            JANOS.getVersion());

        // The same text goes to syslog, to AppLog at vital level, and into the boot log file.
        JANOS.syslog(versionString);
        
        AppLog.vital(versionString);
        AppLog.info(String.format("  %s[%d] running on S/N: %d, Model: %s", 
            _assemblyInfo.getName(),
            JANOS.getProcessID(), 
            UnitConfig.SERIAL_NUMBER,
            UnitConfig.MODEL));
        
        updateBootLog(versionString);
    }
    
    private void updateBootLog(String versionString)
    {
        try
        {
            String entry = String.format("%s, %s\r\n", 
                DATE_FORMAT.format(System.currentTimeMillis()), 
                versionString);
          
            // check boot file size to see if backup needed
            File bootlogFile = 
                new File(_assemblyInfo.getName().toLowerCase() + "_boot.log");
            
            // Rotation check: with a 16300-byte file and a 100-character entry, 16400 exceeds
            // 16384. The old .bak is deleted, the current log becomes the .bak, and the entry
            // starts a new file. A missing file has length 0. The entry is measured in characters,
            // not bytes.
            if (16384 < bootlogFile.length() + entry.length())
            {
                File bakFile = new File(bootlogFile.getPath() + ".bak");
                if (bakFile.exists()) bakFile.delete();
                bootlogFile.renameTo(bakFile);
            }
            
            // The boot log path is relative, the lower-cased application name plus "_boot.log", so
            // its location follows the working directory.
            FileUtils.appendAllBytes(bootlogFile.getPath(), entry.getBytes());
        }
        catch(IOException ex)
        {
            // Boot log failures are printed only; startup continues.
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Starts the watchdog monitor
     */
    private void start()
    {
        try
        {
            // The watchdog is activated before run, so run may keep it refreshed through
            // feedWatchdog or runForever.
            _watchdog.activate();
            
            // run the application
            run();
        }
        catch (Exception ex)
        {
            ex.printStackTrace(System.err);
            
            fatal(ex);
        }
    }

    /**
     * Refreshes the watchdog
     */
    protected void feedWatchdog()
    {
        // Throws NullPointerException if called before configureWatchdog has created the watchdog.
        _watchdog.refresh();
    }

    /**
     * Keeps refreshing the watchdog until interrupted
     */
    public void runForever()
    {
        try
        {
            AppLog.info("sleep forever...");

            for (;;)
            {
                _watchdog.refresh();
                
                // Sleeps half the watchdog duration (60000 ms with the 120000 ms setting), so the
                // watchdog is refreshed twice per period. An interrupt ends the loop and stops
                // refreshing.
                Thread.sleep(_watchdog.getDuration() / 2);
            }
        }
        catch (InterruptedException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Safe to exit, turn off the watchdog first
     * @param errorCode
     */
    protected void exit(int errorCode)
    {
        // The null check lets exit be called before configureWatchdog. Otherwise the duration is
        // zeroed and the watchdog deactivated before the JVM exits.
        if (null != _watchdog)
        {
            _watchdog.setDuration(0);
            _watchdog.deactivate();
        }

        System.exit(errorCode);
    }

    /**
     * 
     * @param object
     */
    public static void fatal(Object object)
    {
        // Wraps the object's text in a RuntimeException; a null object throws NullPointerException
        // here instead.
        fatal(new RuntimeException(object.toString()));
    }

    /**
     * 
     * @param ex
     */
    public static void fatal(Exception ex)
    {
        // Prints a timestamp and the full stack trace to stderr, then exits with -1, so this
        // method never returns normally.
        String stackTrace = ExceptionUtils.getStackTrace(ex);

        System.err.println(String.format("%s: %s", 
            QuickDateFormat.getDefault().format(), 
            stackTrace));

        System.exit(-1);
    }
}
