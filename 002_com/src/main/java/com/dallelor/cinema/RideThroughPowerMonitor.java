/*
 * Reacts to power-state messages from a message pump by running a configured macro for each of
 * three events: power restored, lost and ready. Each handled message is logged, its macro name is
 * printed, and the macro is run unless configured as "none".
 */
package com.dallelor.cinema;

import com.lanlarex.janoslib.messagepump.MessagePumpListener;
import com.dallelor.cinema.configuration.MacroConfiguration;
import com.dallelor.logger.FileLogger;
import com.dallelor.system.SystemMsg;

public class RideThroughPowerMonitor implements MessagePumpListener {

    public RideThroughPowerMonitor() {
        // Loads the macro configuration up front, because every handler reads its macro name from
        // it.
        MacroConfiguration.init();
    }

    @Override
    public void messageReceived(SystemMsg systemMsg) {
        // Only types 32, 33 and 34 are handled; any other type leaves the switch with no action.
        switch (systemMsg.type) {
            // SM_PWRGOOD
            case 33: {
                FileLogger.info(Config.MESSAGE_PUMP_LOG, "SM_PWRGOOD");
                String macro = MacroConfiguration.getPowerRestoredMacro();
                System.out.println("powerRestoredMacro: " + macro);
                // A name of "none" in any letter case disables the macro for this event, so "NONE"
                // also skips the run.
                if (!"none".equalsIgnoreCase(macro)) {
                    CinemaMain.MacroFile.runMacro(null, macro);
                }
                break;
            }
            // SM_PWRLOST
            case 32: {
                FileLogger.info(Config.MESSAGE_PUMP_LOG, "SM_PWRLOST");
                String macro = MacroConfiguration.getPowerLostMacro();
                System.out.println("powerLostMacro: " + macro);
                if (!"none".equalsIgnoreCase(macro)) {
                    CinemaMain.MacroFile.runMacro(null, macro);
                }
                break;
            }
            // SM_PWRREADY
            case 34: {
                FileLogger.info(Config.MESSAGE_PUMP_LOG, "SM_PWRREADY");
                String macro = MacroConfiguration.getPowerReadyMacro();
                System.out.println("powerReadyMacro: " + macro);
                if (!"none".equalsIgnoreCase(macro)) {
                    CinemaMain.MacroFile.runMacro(null, macro);
                }
                break;
            }
        }
    }
}
