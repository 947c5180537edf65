/*
 * Tracks which manual masking mode is active (flat, scope or reset) from configured digital input
 * or output channels. One shared instance holds the mode. init seeds it once from the current I/O
 * state bits and then registers that instance as a state listener, after which ioStateChange
 * updates it on each matching channel change. getMaskingMode lets other code read the mode, which
 * stays DISABLED until some configured channel matches.
 */
package com.dallelor.cinema.client;

import com.dallelor.cinema.CinemaMain;
import com.dallelor.cinema.Monitor.IOStateListener;
import com.dallelor.cinema.Monitor.IOStateMonitor;
import com.dallelor.cinema.configuration.PreshowClientManualMaskingConfiguration;
import com.dallelor.janoslib.system.UnitConfig;
import com.dallelor.logger.FileLogger;
import com.dallelor.system.JANOS;

public class PreshowStartMaskingMode implements IOStateListener{
    /**
     * DISABLED is the starting value and is only left once a configured channel matches; NONE is
     * the value a reset match sets.
     */
    public enum MASKING_MODE {
        DISABLED,
        FLAT,
        SCOPE,
        NONE
    };
    
    private static final PreshowStartMaskingMode _instance = new PreshowStartMaskingMode();
    private MASKING_MODE _maskingMode = MASKING_MODE.DISABLED;
    
    private PreshowStartMaskingMode(){
    }
    
    /**
     * Must run after CinemaMain.INSTANCE.m_stateMonitor exists, since it registers listeners
     * there. The three checks run in the order flat, scope, reset and each can overwrite the one
     * before, so when several match at startup the last one wins: reset over scope over flat.
     */
    public static void init(){
        IOStateConfig flatMaskingInputConfig = PreshowClientManualMaskingConfiguration.getFlatMaskingInput();
        IOStateConfig flatMaskingOutputConfig = PreshowClientManualMaskingConfiguration.getFlatMaskingOutput();
        // A channel of -1 means not configured. The input channel is checked first, and the output
        // channel is only consulted when no input channel is set, so at startup an output config
        // is ignored whenever an input is configured.
        if (-1 != flatMaskingInputConfig.getChannel()){
            // Channels are 1-based: channel 3 shifts the state word right by 2, so with input
            // states 0b0100 the masked bit is 1, and that bit must then equal the configured
            // state.
            int maskingModeState = (JANOS.getInputStates() >> (flatMaskingInputConfig.getChannel() - 1)) & 0x01;
            if (maskingModeState == flatMaskingInputConfig.getState()){
                FileLogger.info("Manual masking mode set to flat");
                _instance._maskingMode = MASKING_MODE.FLAT;
            }
        } else if (-1 != flatMaskingOutputConfig.getChannel()){
            int maskingModeState = (JANOS.getOutputStates() >> (flatMaskingOutputConfig.getChannel() - 1)) & 0x01;
            if (maskingModeState == flatMaskingOutputConfig.getState()){
                FileLogger.info("Manual masking mode set to flat");
                _instance._maskingMode = MASKING_MODE.FLAT;
            }
        }
        
        IOStateConfig scopeMaskingInputConfig = PreshowClientManualMaskingConfiguration.getScopeMaskingInput();
        IOStateConfig scopeMaskingOutputConfig = PreshowClientManualMaskingConfiguration.getScopeMaskingOutput();
        if (-1 != scopeMaskingInputConfig.getChannel()){
            int maskingModeState = (JANOS.getInputStates() >> (scopeMaskingInputConfig.getChannel() - 1)) & 0x01;
            if (maskingModeState == scopeMaskingInputConfig.getState()){
                FileLogger.info("Manual masking mode set to scope");
                _instance._maskingMode = MASKING_MODE.SCOPE;
            }
        } else if (-1 != scopeMaskingOutputConfig.getChannel()){
            int maskingModeState = (JANOS.getOutputStates() >> (scopeMaskingOutputConfig.getChannel() - 1)) & 0x01;
            if (maskingModeState == scopeMaskingOutputConfig.getState()){
                FileLogger.info("Manual masking mode set to scope");
                _instance._maskingMode = MASKING_MODE.SCOPE;
            }
        }
        
        IOStateConfig resetMaskingInputConfig = PreshowClientManualMaskingConfiguration.getResetMaskingInput();
        IOStateConfig resetMaskingOutputConfig = PreshowClientManualMaskingConfiguration.getResetMaskingOutput();
        if (-1 != resetMaskingInputConfig.getChannel()){
            int maskingModeState = (JANOS.getInputStates() >> (resetMaskingInputConfig.getChannel() - 1)) & 0x01;
            if (maskingModeState == resetMaskingInputConfig.getState()){
                FileLogger.info("Manual masking mode reset");
                _instance._maskingMode = MASKING_MODE.NONE;
            }
        } else if (-1 != resetMaskingOutputConfig.getChannel()){
            int maskingModeState = (JANOS.getOutputStates() >> (resetMaskingOutputConfig.getChannel() - 1)) & 0x01;
            if (maskingModeState == resetMaskingOutputConfig.getState()){
                FileLogger.info("Manual masking mode reset");
                _instance._maskingMode = MASKING_MODE.NONE;
            }
        }
        
        //monitor all inputs (0) and outputs (1) for changes in masking mode - scope or flat
        for (int i = 1; i <= UnitConfig.getInputCount(); ++i){
            CinemaMain.INSTANCE.m_stateMonitor.addStateListener(_instance, IOStateMonitor.INPUT, i);
        }
        for (int i = 1; i <= 16; ++i){
            CinemaMain.INSTANCE.m_stateMonitor.addStateListener(_instance, IOStateMonitor.OUTPUT, i);
        }
    }
    
    public static MASKING_MODE getMaskingMode(){
        return _instance._maskingMode;
    }

    /**
     * Only the reported channel and state are compared, against the input configs or the output
     * configs depending on io. Unlike init, this else-if chain lets the first match win, flat
     * before scope before reset, and an event that matches none of them leaves the mode unchanged.
     */
    public void ioStateChange(int io, byte channel, byte state, long inputStateMask, long outputStateMask) {
        if (IOStateMonitor.INPUT == io){
            IOStateConfig flatMaskingInputConfig = PreshowClientManualMaskingConfiguration.getFlatMaskingInput();
            IOStateConfig scopeMaskingInputConfig = PreshowClientManualMaskingConfiguration.getScopeMaskingInput();
            IOStateConfig resetMaskingInputConfig = PreshowClientManualMaskingConfiguration.getResetMaskingInput();
            if ((channel == flatMaskingInputConfig.getChannel()) && (state == flatMaskingInputConfig.getState())){
                FileLogger.info("::masking mode changed to flat");
                _maskingMode = MASKING_MODE.FLAT;
            } else if ((channel == scopeMaskingInputConfig.getChannel()) && (state == scopeMaskingInputConfig.getState())){
                FileLogger.info("::masking mode changed to scope");
                _maskingMode = MASKING_MODE.SCOPE;
            } else if ((channel == resetMaskingInputConfig.getChannel()) && (state == resetMaskingInputConfig.getState())){
                FileLogger.info("::masking mode reset");
                _maskingMode = MASKING_MODE.NONE;
            }
        } else {
            IOStateConfig flatMaskingOutputConfig = PreshowClientManualMaskingConfiguration.getFlatMaskingOutput();
            IOStateConfig scopeMaskingOutputConfig = PreshowClientManualMaskingConfiguration.getScopeMaskingOutput();
            IOStateConfig resetMaskingOutputConfig = PreshowClientManualMaskingConfiguration.getResetMaskingOutput();
            if ((channel == flatMaskingOutputConfig.getChannel()) && (state == flatMaskingOutputConfig.getState())){
                FileLogger.info("::masking mode changed to flat");
                _maskingMode = MASKING_MODE.FLAT;
            } else if ((channel == scopeMaskingOutputConfig.getChannel()) && (state == scopeMaskingOutputConfig.getState())){
                FileLogger.info("::masking mode changed to scope");
                _maskingMode = MASKING_MODE.SCOPE;
            } else if ((channel == resetMaskingOutputConfig.getChannel()) && (state == resetMaskingOutputConfig.getState())){
                FileLogger.info("::masking mode reset");
                _maskingMode = MASKING_MODE.NONE;
            }
        }
    }
}
