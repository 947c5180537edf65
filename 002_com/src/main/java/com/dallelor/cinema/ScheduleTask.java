/*
 * Runs one scheduled action each time the timer fires, but only when its ScheduledConfig says it
 * should execute. An action whose lowercased text starts with "reboot" sends a reboot through
 * Rebooter. Any other action is run as a macro from CinemaMain.MacroFile with this task as
 * listener, so failures come back through macroResponse and are logged.
 */
package com.dallelor.cinema;

import com.dallelor.cinema.configuration.ScheduledConfig;
import com.dallelor.cinema.macro.Macro;
import com.dallelor.cinema.macro.MacroRequestListener;
import com.dallelor.cinema.macro.MacroResult;
import com.dallelor.logger.FileLogger;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.TimerTask;

public class ScheduleTask extends TimerTask implements MacroRequestListener {
    
    public ScheduledConfig _config;
    
    public ScheduleTask(ScheduledConfig config) {
        _config = config;
    }
    
    public void run() {
        if (_config.shouldExecute()) {
            String action = _config.getAction().toLowerCase();
            if (action.startsWith("reboot")) {
                FileLogger.info("Sending reboot command");
                try {
                    // The action was lowercased above, so "rebootA" becomes "reboota" and clears
                    // the heap, while plain "reboot" does not.
                    boolean clearHeap = action.endsWith("a");
                    Rebooter.sendReboot(clearHeap);
                } catch (SocketException ex) {
                    ex.printStackTrace();
                } catch (UnknownHostException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            else {
                // The original-case action is used as the macro name; only a successful result is
                // logged here.
                MacroResult result = CinemaMain.MacroFile.runMacro(this, _config.getAction());
                if (result.getResult()) {
                    FileLogger.info("Executed Scheduled Macro - " + _config.getAction());
                }
            }
        }
    }

    public void macroUpdate(Macro curMacro, String message, boolean success) {}

    public void macroResponse(MacroResult result) {
        if (!result.getResult()) {
            FileLogger.info("Scheduled macro could not execute: " + result.getReason());
        }
    }
}
