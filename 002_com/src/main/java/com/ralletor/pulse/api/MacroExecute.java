/*
 * Builds a "macro.execute" request whose params give the name of the macro to run.
 */
package com.ralletor.pulse.api;

import java.util.Json;

public class MacroExecute extends JsonRpcCommand {

    public MacroExecute(String macroName) {
        super("macro.execute");
        Json params = new Json();
        params.put("name", macroName);
        super.put("params", params);
    }
}
