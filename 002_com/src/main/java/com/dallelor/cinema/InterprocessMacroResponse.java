/*
 * Answers an interprocess request to run a macro: it keeps the request's source bytes, macro name
 * and argument array, and when the macro finishes it writes an app_custom_command_response back to
 * that source with a status text.
 */
package com.dallelor.cinema;

import com.lanlarex.janoslib.messagepump.SystemMsgTypes;
import com.dallelor.cinema.InterProcess.InterProcessArgument;
import com.dallelor.cinema.macro.Macro;
import com.dallelor.cinema.macro.MacroRequestListener;
import com.dallelor.cinema.macro.MacroResult;
import com.dallelor.janoslib.system.ExceptionHandler;

class InterprocessMacroResponse implements MacroRequestListener {
	private byte[] _source;
	private String _macroName;
	private InterProcessArgument[] _args;

	public InterprocessMacroResponse(byte[] source, String macroName,
			InterProcessArgument[] args) {
		_source = source;
		_macroName = macroName;
		_args = args;
	}

	@Override
	public void macroResponse(MacroResult macroResult) {
		try {
			// Replaces slot 1 of the stored array in place, so the caller's array changes too; the
			// array needs at least two slots, and any failure is logged instead of thrown.
			if (macroResult.getResult()) {
				this._args[1] = new InterProcessArgument("Macro "
						+ this._macroName + " Executed");
			} else {
				this._args[1] = new InterProcessArgument("Macro "
						+ this._macroName + " Failed: "
						+ macroResult.getReason());
			}
			CinemaMain.ProtocolCommandMonitor.writeEntry(
					SystemMsgTypes.SM_PROTCMDRESP, this._source,
					"app_custom_command_response", this._args);
		} catch (Exception ex) {
			ExceptionHandler.logException(0, "Error responding to a run macro interprocess event", ex);
		}
	}

	@Override
	public void macroUpdate(Macro macro, String updateString, boolean running) {}
}
