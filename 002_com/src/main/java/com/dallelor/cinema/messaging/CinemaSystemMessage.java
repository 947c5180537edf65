/*
 * Base for cinema messages; passes the command string to SystemMessage.
 */
package com.dallelor.cinema.messaging;

public class CinemaSystemMessage extends SystemMessage
{
    public CinemaSystemMessage(final String commandString)
    {
        super(commandString) ;
    }
}
