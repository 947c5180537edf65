/*
 * Stand-in for the device runtime (JANOS): a command run at the device's console. The stand-in prints the command
 * and runs nothing on this machine.
 */
package com.dallelor.system;

public class ConsoleProcess {

	public ConsoleProcess(String commandLine) {
		System.out.println("console command not run by the stand-in: " + commandLine);
	}

	public void waitPrompt() {
	}
}
