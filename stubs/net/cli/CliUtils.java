/*
 * Stand-in for the outside net.cli library, which no package registry serves: a small working
 * replacement with only the members the launcher calls.
 */
package net.cli;

import java.util.ArrayList;
import java.util.List;

public class CliUtils {

	/**
	 * Splits a command line at white space, keeping text between double quotes together (the
	 * quotes themselves are dropped); null for an empty command line.
	 */
	public static ProcessBuilder createProcessBuilder(String command) {
		List<String> arguments = new ArrayList<>();
		StringBuilder argument = null;
		boolean quoted = false;
		for (char c : command.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				if (argument == null) {
					argument = new StringBuilder();
				}
			} else if (Character.isWhitespace(c) && !quoted) {
				if (argument != null) {
					arguments.add(argument.toString());
					argument = null;
				}
			} else {
				if (argument == null) {
					argument = new StringBuilder();
				}
				argument.append(c);
			}
		}
		if (argument != null) {
			arguments.add(argument.toString());
		}
		return arguments.isEmpty() ? null : new ProcessBuilder(arguments);
	}

}
