/*
 * Callback interface receiving a macro's final result and its progress updates.
 */
package com.dallelor.cinema.macro;

public interface MacroRequestListener
{
    public void macroResponse(MacroResult macroResult);
    public void macroUpdate(Macro macro, String updateString, boolean sent);
}
