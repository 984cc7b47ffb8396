package com.cysatro.rmc.actions;

/**
 * A typed command, run with <code>java -jar rmc.jar -c NAME</code> as the class NAMEAction.
 */
public interface Action {
	/**
	 * Runs the command with all the program's arguments; options that are not the command's own
	 * are ignored.
	 */
	public void execute(String[] args);
}
