/*
 * Carries a macro's outcome as a success flag, a reason text and the macro it belongs to.
 */
package com.dallelor.cinema.macro;

public class MacroResult
{
    private Macro _macro;
    /**
     * Starts as true, so the no-argument constructor gives a successful result with no reason.
     */
    private boolean _result = true;
    private String _reason;

    public MacroResult() {}

    public MacroResult(boolean result, String reason)
    {
        _result = result;
        _reason = reason;
    }

    public Macro getMacro()
    {
        return (_macro);
    }

    /**
     * Returns this so the macro can be attached in the same expression that builds the result.
     */
    public MacroResult setMacro(Macro macro)
    {
	_macro = macro;
	return this;
    }

    public void setResult(boolean result)
    {
        _result = result;
    }

    public boolean getResult()
    {
        return (_result);
    }

    public void setReason(String reason)
    {
        _reason = reason;
    }

    public String getReason()
    {
        return (_reason);
    }
}
