/*
 * Builds a JSON-RPC command with method "barco-command" whose params object holds the given action
 * string under "action".
 */
package com.dallelor.cinema.devices;

import com.lanlarex.janoslib.messagepump.JsonRpcCommand;

import java.util.Json;

public class BarcoRpcCommand extends JsonRpcCommand
{
    public BarcoRpcCommand(String actionString) 
    {
        super("barco-command");

        Json paramsJson = new Json();
        paramsJson.put("action", actionString);

        super.setParams(paramsJson);
    }
}
