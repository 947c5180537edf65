/*
 * Registers itself with the shared XChangeConnection when constructed. Its messages carry the unit
 * serial number and this client's id: a "connect" message with the alias each time a client
 * connects, and an "update" message of the form "name = value" when update is called. Disconnects,
 * incoming messages and exceptions are ignored.
 */
package com.dallelor.xchange;

import com.dallelor.janoslib.system.UnitConfig;

import java.util.Json;

public class XChangeClient implements XChangeListener
{
    private String _id, _alias;

    public XChangeClient( String id, String alias )
    {
        _id = id;
        _alias = alias;
        XChangeConnection.getInstance().addListener(this);
    }

    public void update( String name, String value )
    {
        XChangeConnection.getInstance().send(String.valueOf(UnitConfig.SERIAL_NUMBER), "update", name + " = " + value, _id);
    }

    @Override
    public void clientConnected() throws Exception
    {
        XChangeConnection.getInstance().send(String.valueOf(UnitConfig.SERIAL_NUMBER), "connect", _alias, _id);
    }

    @Override
    public void clientDisconnected() throws Exception
    {
    }

    @Override
    public void clientMessageReceived( Json json ) throws Exception
    {
    }

    @Override
    public void exceptionThrown( Exception ex )
    {
    }
}
