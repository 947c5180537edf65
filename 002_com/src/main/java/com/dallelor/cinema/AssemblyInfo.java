/*
 * Gives the Cinema application its identity and release history. A static initializer assigns a
 * name, a version string, a build stamp and an array of release records to static fields inherited
 * from AssemblyBase, and a public constant gives the numeric application id. No methods are
 * declared, so all the work happens once, when the JVM initializes this class; until then the
 * inherited fields hold whatever they held before. Reading APP_ID does not start that
 * initialization, because it is a compile-time constant. Nor does reading NAME or the other fields
 * through this class name, because the language initializes only the class that actually declares
 * a static field. Each release record is a ReleaseInfo built from a version string and a second
 * string, with zero or more notes chained on.
 */
package com.dallelor.cinema;

import com.dallelor.janoslib.system.AssemblyBase;
import com.dallelor.janoslib.system.ReleaseInfo;

/**
 * Declares no instance state and no methods of its own; its whole effect comes from the static
 * block, which writes static fields that AssemblyBase supplies. Creating an instance runs that
 * block once, after AssemblyBase has been initialized, and so does loading the class with
 * initialization, as Class.forName does.
 */
public class AssemblyInfo extends AssemblyBase {
    /**
     * Compile-time constant, so callers compiled against it get the value 2000 copied into their
     * own class files. Changing it has no effect on them until they are recompiled, and reading it
     * never runs the static block below.
     */
    public static final int APP_ID = 2000;

    static {
        // These assignments go to static fields of a superclass, not to fields of this class, so
        // there is a single shared copy. Whichever initializer assigns them last decides what
        // every reader sees, and code that reads them before this class is initialized gets the
        // earlier values.
        NAME = "Cinema";
        // Assigned exactly as written: the slash and star characters inside the quotes are
        // ordinary string content, not a Java comment. Nothing in this class parses the string or
        // checks it. Its leading 5.0 matches the last RELEASE_NOTES entry, but the two values are
        // written separately and agree only if both are edited together.
        VERSION = "5.0./*//*/940";
        // Both operands are string literals, so the compiler joins them into a single constant
        // string. The stamp after the prefix is fixed text in the source, not a reading of the
        // clock at run time.
        BUILD_TIME = "build-time:" + "03/25/22 13:40 EDT";

        // The array is built in one expression. Because its element type is ReleaseInfo, each
        // addNote call must return a ReleaseInfo, which is what lets several notes chain onto one
        // entry. Entries run from oldest to newest version and end with 5.0. The version strings
        // change form partway through, from three parts such as 2.0.0 to two parts such as 3.6 and
        // 4.10. Comparing them as plain text would therefore put 4.10 before 4.9. Some entries
        // carry no notes, and note text keeps escaped quotes and literal br markers as plain
        // characters.
        RELEASE_NOTES = new ReleaseInfo[] {
                new ReleaseInfo("2.0.0", "14 feb 2014"),
                new ReleaseInfo("2.0.1", "12 aug 2014"),
                new ReleaseInfo("2.0.2", "19 aug 2014"),
                new ReleaseInfo("2.0.3", "19 aug 2014"),
                new ReleaseInfo("2.0.4", "22 sep 2014"),
                new ReleaseInfo("2.0.5", "07 jan 2015").addNote("Not creating serial registry folders on initial load"),
                new ReleaseInfo("2.0.6", "21 jan 2015").addNote("Soft pulse not working in 4 series"),
                new ReleaseInfo("2.0.7", "04 feb 2015").addNote("Cinema is executing slowly"),
                new ReleaseInfo("2.0.8", "12 feb 2015").addNote("Issue sending multiple macro commands at once"),
                new ReleaseInfo("2.0.9", "18 feb 2015").addNote("NEC projector not executing InputSwitch macro"),
                new ReleaseInfo("2.0.10", "18 mar 2015").addNote("Not logging from messages"),

                new ReleaseInfo("2.0.11", "23 mar 2015").addNote("Add \"Delayed Emergency\" feature").addNote("Reverted the fire alarm logic to work the way it did on the 310 using Inversion"),
                new ReleaseInfo("2.0.12", "16 apr 2015").addNote("Add delayed logic to all triggers"),
                new ReleaseInfo("2.0.13", "26 may 2015").addNote("Make entering hex easier").addNote("Test both models for memory leaks").addNote("Remove the delayed fire alarm logic").addNote("Add Raw Udp Device").addNote("Added cinema_debug file"),
                new ReleaseInfo("2.0.14", "04 jun 2015").addNote("Debug for Barco"),

                new ReleaseInfo("2.0.15", "27 oct 2015").addNote("cinema.jar does not like upper case HEX and H"),
                new ReleaseInfo("2.0.16", "03 nov 2015").addNote("cinema.jar does not handle the scheduled 'reboot' properly").addNote("Schedule Functionality - add ability to enter specific days of the week").addNote("'Reboot' is a reserved macro name.  Sending \"run reboot\" to a cinema server client will cause a reboot."),

                new ReleaseInfo("2.0.17", "07 mar 2016").addNote("Make execution of external device macro action in separate thread configurable"),

                new ReleaseInfo("2.1.0", "06 jun 2016").addNote("Added appinfo.ini"),
                new ReleaseInfo("2.1.1", "25 jul 2016").addNote("Bad formatted logic rules caused application to bomb").addNote("Input Triggers should work for inputs 9 - 12"),
                new ReleaseInfo("2.1.2", "01 aug 2016").addNote("There was an ArrayIndexOutOfBounds in MessagePump.getMessage().  I imported that class into Cinema to try to debug.  This shouldnt happen and this class should be removed after debugging."),
                new ReleaseInfo("2.1.3", "09 nov 2016").addNote("Added back in the slight pause after sending to a raw ethernet device since the ALMS couldnt handle it."),
                new ReleaseInfo("2.1.4", "20 dec 2016").addNote("Dolby devices were not working with send command"),
                new ReleaseInfo("2.1.5", "01 mar 2017"),

                new ReleaseInfo("2.2.0", "14 mar 2017").addNote("Implemented the Application Watchdog").addNote("Using input conditioning instead of inversion"),
                new ReleaseInfo("2.2.1", "21 mar 2017").addNote("Updated the datetime class to update the timezone every hour").addNote("Went back on 2.2.0 implementation using input conditioning instead of inversion.  Inversion restored but fixed misuse of $Inversion").addNote("Implemented Output Triggers"),

                new ReleaseInfo("2.3.0", "25 apr 2017").addNote("Implementing SNMP functionality"),

                new ReleaseInfo("2.3.1", "01 dec 2017").addNote("implement json client"),
                new ReleaseInfo("2.3.2", "05 dec 2017").addNote("clean up preshow client configuration").addNote("implement reset preshow masking input and output").addNote("restructured code using janoslib"),
                new ReleaseInfo("2.3.3", "18 dec 2017").addNote("clean up preshow client configuration").addNote("now logging client connected when preshow client connects"),
                new ReleaseInfo("2.3.4", "20 dec 2017").addNote("race condition starting the preshow client.  the start method referenced an object that was initialized in the main class after the start method was called.  since the start method starts a different thread there was a chance, and in most cases the object would be initialized and no issue was seen."),
                new ReleaseInfo("2.3.5", "20 dec 2017").addNote("macro executed response was not being sent after completion.  I had commented this out to work nicer with cinekey").addNote("the 2.3.4 change somehow got erased.  we pushed it to Sam Carter but he still had the same error that 2.3.4 was supposed to fix.  reimplementing it and pushing again."),

                new ReleaseInfo("2.4.0", "09 jan 2018").addNote("exec macro through message pump").addNote("clear the incoming serial buffer for cinema server client"),
                new ReleaseInfo("2.4.1", "31 jan 2018").addNote("make sure the custom command comming from the jnior protocol is in fact a macro command before processing it"),
                new ReleaseInfo("2.4.2", "30 mar 2018").addNote("added try catch around spawning of json protocol server"),
                new ReleaseInfo("2.5.0", "10 may 2018").addNote("implemented a check when issuing a reboot to decide if we should use beacon or a watchdog"),
                new ReleaseInfo("2.5.1", "10 may 2018").addNote("fixed an issue with pattern matching for :: io control.  was not accepting pulse commands"),
                new ReleaseInfo("2.5.2", "29 may 2018").addNote("fixed another issue with pattern matching for :: io control.  was not accepting + commands for relays 9 - 16"),
                new ReleaseInfo("2.5.3", "30 may 2018").addNote("issue with out of bounds exception when checking the output macro triggers."),

                new ReleaseInfo("2.6.0", "21 aug 2018").addNote("a macro file was not being backed up to flash after a soft reboot").addNote("issue with the QSC DCP 300.  The length parameter was not getting set correctly"),
                new ReleaseInfo("2.6.1", "21 aug 2018").addNote("using the registry to execute a macro.  this was enabled so that a php request could be used to execute a macro").addNote("HTTPRequest Action added to macros so that cinema can send a request to a REST service"),
                new ReleaseInfo("2.6.2", "06 sep 2018").addNote("period was not working when sending a macro name via the serial connection.  adding the period to the regex pattern.<br>Was Pattern.compile(\"run ([\\\\w ]+)$\", Pattern.CASE_INSENSITIVE);<br>Now Pattern.compile(\"run ([\\\\w \\\\.]+)$\", Pattern.CASE_INSENSITIVE);"),

                new ReleaseInfo("2.7.0", "17 sep 2018").addNote("keep device connections open during life of macro"),

                new ReleaseInfo("2.8.0", "10 oct 2018").addNote("add io query to cinema server client"),
                new ReleaseInfo("2.8.1", "08 nov 2018").addNote("increased cinema.log and cinemaserver.log.  cinema.log was an increase in AppLog and I had to change cinemaserver.log away from FileLogger to its own RollingMemoryLog instance"),
                new ReleaseInfo("2.8.2", "17 dec 2018").addNote("returned cinema.log to the original size").addNote("adding '-' and '_' to allowable characters to macro names when sent via the cinema server connection"),

                new ReleaseInfo("2.8.3", "11 jan 2019").addNote("trimming spaces off the beginning and end of macro names"),
                new ReleaseInfo("2.9.0", "18 jan 2019").addNote("adding day of week and day of month to the schedule options"),
                new ReleaseInfo("3.0.0", "21 feb 2019").addNote("access outputs 17 - 32 via the ::c++1 to :: c+++8 type command."),
                new ReleaseInfo("3.1.0", "05 mar 2019").addNote("macro web handler (http://IP ADDRESS/macro?name=MACRO NAME)").addNote("addition of AppData/Cinema/WebServer/Port registry key.  default is -1"),
                new ReleaseInfo("3.2.0", "14 mar 2019").addNote("handle \" in device send").addNote("updated all ethernet devices to not disconnect at the end of a send.  previously this was accidentally only implemented for a Raw Ethernet Device."),
                new ReleaseInfo("3.2.1", "15 mar 2019").addNote("fix for illeagalargumentexception channel out of range when adding inputs to the state monitor"),

                new ReleaseInfo("3.3.0", "01 may 2019").addNote("added PreshowMidMacro Configuration"),
                new ReleaseInfo("3.4.0", "16 may 2019").addNote("added GetWebHandler to return temperature module information (http://IP_ADDRESS:CINEMA_WEB_PORT/get?device=temp&channel=1)"),

                new ReleaseInfo("3.4.1", "22 may 2019").addNote("reintroduced the watchdog."),

                new ReleaseInfo("3.5.0", "31 may 2019").addNote("+ Adding POST functionality to macro").addNote("+ Adding logic to use HTTPS if port is 443"),
                new ReleaseInfo("3.5.1", "05 aug 2019").addNote("~ Restoring the use of Inversion registry key on soft pulse.  We changed to use Conditioning but that does not afffect logging and the IOLog class cannot be used."),

                new ReleaseInfo("3.6", "14 aug 2019").addNote("+ Adding web handlers for getDevice without a device for internal io getAll."),
                new ReleaseInfo("4.0", "4 oct 2019").addNote("added code to detect barco series 4 device and launch the barco pulse rpc application"),
                new ReleaseInfo("4.1", "03 dec 2019").addNote("trim unwanted spaces"),
                new ReleaseInfo("4.2", "04 mar 2020").addNote("cp+8=1000 signed issue"),
                new ReleaseInfo("4.3", "29 apr 2020").addNote("~ changing the logging to use .bak files.  the addition of the logarchiver application will commpress the .bak files into zip archives").addNote("~ forcing cinema_ prefix on all log files"),
                new ReleaseInfo("4.4", "17 nov 2020").addNote("~ Modified the macro web handler to get the list of loaded macros"),
                new ReleaseInfo("4.5", "10 dec 2020").addNote("! Fixed issue working with outputs > 20").addNote("rolled the barco pulse api into cinema.jar"),
                new ReleaseInfo("4.6", "26 jan 2021").addNote("! ignoring whitespace around schedule keys"),
                new ReleaseInfo("4.7", "26 jan 2021").addNote("! schedule keys no longer require a reboot when changed or added.  removed schedules will require a reboot"),
                new ReleaseInfo("4.8", "02 jun 2021").addNote("fixing an issue with embedding quotes in macro action data field"),
                new ReleaseInfo("4.9", "11 aug 2021").addNote("allow comma delimited list of macros for input triggers").addNote("a macro in a macro list can be delayed since the start of executing the list or the execution of the last macro"),
                new ReleaseInfo("4.10", "27 oct 2021"),
                new ReleaseInfo("4.11", "17 dec 2021").addNote("Updating the http request to handle https responses better."),
                new ReleaseInfo("4.12", "27 jan 2022").addNote("Added a UDP Client listener"),
                new ReleaseInfo("5.0", "10 feb 2022").addNote("Added a device test event handler"),
        };
    }
}
