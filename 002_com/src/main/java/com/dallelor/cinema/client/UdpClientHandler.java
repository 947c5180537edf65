/*
 * Dispatches one text command line to the first of three actions that applies: a raw I/O control
 * command, a named logic rule, or a macro run. All the work is static, and the constructor holds
 * no state.
 */
package com.dallelor.cinema.client;

import com.dallelor.cinema.CinemaMain;
import com.dallelor.cinema.Logic;
import com.dallelor.cinema.macro.InternalIOAction;
import com.dallelor.janoslib.utils.StringUtils;
import com.dallelor.system.JANOS;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UdpClientHandler
{    
    private static final Pattern RUN_PATTERN = Pattern.compile("run ([\\w \\.\\-_\\(\\)]+)$", Pattern.UNIX_LINES);
    /**
     * Matches lines such as "::o3=1"; group 1 captures everything after the "::", here "o3=1",
     * including the optional =value part.
     */
    private static final Pattern IO_CONTROL_PATTERN = Pattern.compile("\\s*::([copt\\+\\d\\*]+(=\\d+)?)\\s*$", Pattern.UNIX_LINES);
    
    private static Matcher getMatcherFor(Pattern pattern, String input)
    {
        return pattern.matcher(input);
    }

    public UdpClientHandler()
    {
    }

    public static void execute(String line) throws IOException
    {
        System.out.println(line + " (" + line.length() + ")");

        // Spaces are stripped before any matching, so the logic-rule lookup below compares the
        // trimmed text against its keys.
        line = StringUtils.trim(line, ' ');
        Matcher matcher = null;
        if ((matcher = getMatcherFor(IO_CONTROL_PATTERN, line)).find())
        {
            if (1 < matcher.groupCount())
            {
                InternalIOAction.parseCommand(matcher.group(1));
            }
        }
        else if (CinemaServerClient._logicRulesByCommand.containsKey(line))
        {
            // The rule runs only when evaluate returns 1 for the current input and output states;
            // any other result drops the command without effect.
            Logic logic = (Logic) CinemaServerClient._logicRulesByCommand.get(line);
            int result = logic.evaluate(JANOS.getInputStates(), JANOS.getOutputStates());
            if (result == 1)
            {
                logic.execute();
            }
        }
        else
        {
            // find searches anywhere in the line, so "run Show Start" gives group 1 "Show Start",
            // which is trimmed and passed to runMacro; getResult is called on what it returns and
            // the value is discarded.
            matcher = RUN_PATTERN.matcher(line);
            final boolean found = matcher.find();
            System.out.println("RUN_PATTERN.find(): " + found);
            if (found)
            {
                if (0 < matcher.groupCount())
                {
                    System.out.println("executing_macro " + matcher.group(1));
                    CinemaMain.MacroFile.runMacro(null, matcher.group(1).trim(), false).getResult();
                }
            }
        }
    }
}
