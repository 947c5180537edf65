/*
 * Carries the outcome of a macro as a success flag and a reason string, both changeable through
 * setters after construction.
 */
package com.dallelor.cinema.devices;

public class MacroResult {
    /**
     * Starts true, so an object made by the no-argument constructor reports success until
     * setResult(false) is called.
     */
    private boolean _result = true;
    /**
     * Stays null unless a reason is passed in or set.
     */
    private String _reason;

    public MacroResult() { }
    public MacroResult(boolean result, String reason) {
        _result = result;
        _reason = reason;
    }

    public void setResult(boolean result) {
        _result = result;
    }
    public boolean getResult() {
        return _result;
    }

    public void setReason(String reason) {
        _reason = reason;
    }
    public String getReason() {
        return _reason;
    }
}
