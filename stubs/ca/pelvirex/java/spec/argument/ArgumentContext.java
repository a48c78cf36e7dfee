// Stand-in for the maker's ca.pelvirex.java.spec.argument.ArgumentContext: the values parsed from one command line.
package ca.pelvirex.java.spec.argument;

import java.util.HashMap;
import java.util.Map;

public class ArgumentContext {
	private final Map<Argument, String> given = new HashMap<Argument, String>();

	ArgumentContext() {
	}

	void put(Argument arg, String value) {
		given.put(arg, value);
	}

	boolean isProvided(Argument arg) {
		return given.containsKey(arg);
	}

	String getValue(Argument arg) {
		return given.get(arg);
	}
}
