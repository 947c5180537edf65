/*
 * Runs macros from the loaded macro file, either one at a time through runMacro or as a
 * comma-separated list through runMacros. The public runMacro overloads resolve a name or a
 * 1-based number against CinemaMain.MacroFile. The private overload then waits while the file is
 * still loading, handles "reboot" inline, and otherwise queues the macro on ThreadPool. The static
 * vector of executing macros is used to refuse duplicates when configured. When that vector
 * empties, the flag is cleared and waiters on the MacroFile lock are notified. Callers get a
 * MacroResult, and a non-null requester also gets macroResponse callbacks.
 */
package com.dallelor.cinema.macro;

import com.dallelor.cinema.CinemaMain;
import com.dallelor.cinema.Rebooter;
import com.dallelor.cinema.configuration.MacroConfiguration;
import com.dallelor.janoslib.threading.ThreadPool;
import com.dallelor.janoslib.utils.StringUtils;
import com.dallelor.logger.FileLogger;

import java.util.Vector;

public class MacroExecuter implements MacroRequestListener
{
    /**
     * Cleared under the MacroFile lock whenever _macrosInProgress empties; it is set true only
     * after a wait on that lock has returned in the private runMacro.
     */
    private static boolean _macroInProgress = false;
    /**
     * Macros currently executing
     */
    private static Vector _macrosInProgress = new Vector();
    
    /**
     * @return true if a macro is currently in progress
     **/
    static boolean isMacroInProgress()
    {
        // Read without synchronization, so a caller sees the value as of its last write by any
        // thread.
        return _macroInProgress;  
    }

    /**
     * Example: "open:2.5, close" splits into "open:2.5" and " close"; the first sleeps 2500 ms on
     * the calling thread, then runs "open", and "close" follows with no delay.
     */
    public static void runMacros(MacroRequestListener requester, String macros)
    {
        try
        {
            String[] macroNames = StringUtils.split(macros, ",");
            for (String macro : macroNames)
            {
                if (macro.contains(":"))
                {
                    int colonPos = macro.indexOf(":");
                    String delayStr = macro.substring(colonPos + 1);
                    delayStr = delayStr.trim();
                    double delay = Double.valueOf(delayStr);
                    // The delay is applied before its own macro starts, not after it, and the
                    // sleep blocks the caller for the whole list.
                    Thread.sleep((long) (delay * 1000));
                    macro = macro.substring(0, colonPos);
                }

                macro = macro.trim();
                runMacro(requester, macro);
            }
        }
        catch (Exception ex)
        {
            // Any failure, such as a non-numeric delay or an interrupted sleep, is logged here and
            // skips every remaining macro in the list.
            FileLogger.error(Thread.currentThread().getName(), ex);
        }
    }

    public static MacroResult runMacro(MacroRequestListener requester,
            String macroName)
    {
        // Delegates with checkPreshowLock false, which is passed on to Macro.execute.
        return runMacro(requester, macroName, false);
    }

    public static MacroResult runMacro(MacroRequestListener requester,
            String macroName, boolean checkPreshowLock)
    {
        FileLogger.info(String.format("run '%s' macro", macroName));
        
        MacroResult macroResult = new MacroResult();

        try
        {
            int macroNumber = -1;
            // Lower-casing makes name lookup case-insensitive, provided the name table keys are
            // stored lower-case.
            macroName = macroName.toLowerCase();

            try
            {
                // A parse failure leaves -1, which selects name lookup; an input of "-1" also
                // lands on the name branch, because -1 doubles as the sentinel.
                macroNumber = Integer.valueOf(macroName);
            }
            catch (NumberFormatException ex)
            {
            }

            if (macroNumber == -1) //they entered a macro name
            {
                if (CinemaMain.MacroFile.getMacroNames().size() == 0)
                {
                    macroResult.setReason("no_macros_loaded");
                    macroResult.setResult(false);

                    if (null != requester)
                        requester.macroResponse(new MacroResult(false,
                                "no_macros_loaded"));
                }
                else
                {
                    // An unknown name leaves macroResult as freshly built, and the requester
                    // receives no callback.
                    Macro macro = (Macro)CinemaMain.MacroFile.getMacroNames().get(macroName);

                    if (null != macro)
                    {
                        macroResult = runMacro(requester, macro, checkPreshowLock);
                    }
                }
            }
            else //they entered a macro number
            {
                if (CinemaMain.MacroFile.getMacroNumbers().size() == 0)
                {
                    macroResult.setReason("no_macros_loaded");
                    macroResult.setResult(false);

                    if (null != requester)
                        requester.macroResponse(new MacroResult(false,
                                "no_macros_loaded"));
                }
                else
                {
                    // Numbers are 1-based: "3" reads element 2. An input of "0" or one past the
                    // end throws, which the outer catch wraps in a RuntimeException naming the
                    // macro.
                    Macro macro = (Macro)CinemaMain.MacroFile.getMacroNumbers().elementAt(
                            macroNumber -1);

                    if (null != macro)
                    {
                        macroResult = runMacro(requester, macro, checkPreshowLock);
                    }
                }
            }

            return macroResult;
        }
        catch (Exception ex)
        {
            // Callers see lookup and dispatch failures as an unchecked exception rather than a
            // false MacroResult.
            throw new RuntimeException(String.format(
                    "Error executing macro '%s'", macroName), ex);
        }
    }

    private static MacroResult runMacro(final MacroRequestListener requester,
         final Macro macro, boolean checkPreshowLock)
    {
        if (null == macro) { throw new IllegalArgumentException(
                "macro cannot be null"); }

        //wait until the macro file has finished loading
        synchronized (MacroFile.getLock())
        {
            // The wait happens only if loading is in progress at this moment; it returns when
            // another thread calls notifyAll on the same lock object.
            if (CinemaMain.MacroFile.isLoadingFile())
            {
                try
                {

                    System.out.println("wait for macro file lock");
                    MacroFile.getLock().wait();
                    _macroInProgress = true;
                }
                catch (InterruptedException ex)
                {
                    FileLogger.error("Error locking macro lock in runMacro", ex);
                }
            }
        }

        System.out.println("release macro file lock");
        MacroResult macroResult = new MacroResult();

        // Reboot is matched by name before the duplicate check and runs on the calling thread, so
        // it is never added to _macrosInProgress.
        if (macro.getName().equalsIgnoreCase("reboot"))
        {
            executeRebootMacro();
        }
        else
        {
            //if the macro is currently in progress, don't run it again)
            boolean currentlyExecuting = _macrosInProgress.contains(macro);

            if (currentlyExecuting)
            {   
                boolean isQueueable = false;

                // When the configuration allows multiple instances, the duplicate is queued anyway
                // and the vector then holds the macro twice.
                if (!isQueueable && MacroConfiguration.shouldPreventMultipleInstances())
                {
                    macroResult.setReason("macro_already_in_progress " +
                        macro.getName());
                    macroResult.setResult(false);
                    FileLogger.info(macroResult.getReason());
                    return macroResult;
                }
            }

            try
            {
                // The pooled task logs, executes, and reports success to the requester. It then
                // removes one occurrence of the macro and, if none remain, clears the flag and
                // wakes lock waiters. Those steps also run after a caught exception.
                Runnable macroRunnable = new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            FileLogger.info(String.format("Starting Macro %s", macro.getName()));
                            macro.setRequester(requester);
                            final boolean success = macro.execute(checkPreshowLock);
                            FileLogger.info(String.format("Finished Macro %s", macro.getName()));
                            
                            if (requester != null)
                                requester.macroResponse(new MacroResult(success,
                                    "executed_macro " + macro.getName()).setMacro(macro));
                        }
                        catch (Exception ex)
                        {
                            FileLogger.error(Thread.currentThread().getName(), ex);
                        }
                        //macro is no longer executing
                        _macrosInProgress.removeElement(macro);
                        synchronized(MacroFile.getLock())
                        {
                            if (_macrosInProgress.size() == 0)
                            {
                                _macroInProgress = false;
                                MacroFile.getLock().notifyAll();
                            }
                        }
                    }
                };
                
                //macro is currently executing, from now on, so a second request finds it
                _macrosInProgress.addElement(macro);
                // On success the caller gets the reason "executing" immediately; the real outcome
                // arrives later through requester.macroResponse.
                ThreadPool.execute(macroRunnable);
                
                macroResult.setReason("executing");
            }
            catch (RuntimeException ex)
            {
                FileLogger.error("Too Many Threads trying to start a new Macro", ex);
            }   
        }
        
        // The vector is normally non-empty here because the macro was just added; it is empty
        // after a reboot or when the pooled task has already finished.
        synchronized(MacroFile.getLock())
        {
            //if there are no macros executing
            if (_macrosInProgress.size() == 0)
            {
                _macroInProgress = false;
                //notify any threads waiting on the macro file lock
                MacroFile.getLock().notifyAll();
            }
        }  
        
        System.out.println("release macro file lock");
        return macroResult;

    }

    /**
     * Instance-side listener that only logs the reason of each response it is handed.
     */
    public void macroResponse(MacroResult macroResult)
    {
        FileLogger.info("JNIOR Protocol Client " + macroResult.getReason());
    }

    /**
     * Progress updates are ignored by this listener.
     */
    public void macroUpdate(Macro macro, String updateString, boolean running)
    {

    }

    /**
     * Executes the hard-coded Reboot macro
     **/
    private static void executeRebootMacro()
    {
        try
        {
            // Any failure from Rebooter is logged and not reported in the returned MacroResult.
            FileLogger.info("Sending reboot command");
            Rebooter.sendReboot();
        }
        catch (Exception ex)
        {
            FileLogger.error("error executing reboot macro", ex);
        }
    }
}
