// Stand-in for the maker's ca.pelvirex.java.spec.argument.ArgumentSpecification: the arguments a program accepts, their parsing and usage text.
package ca.pelvirex.java.spec.argument;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ArgumentSpecification {
	private final List<Argument> arguments = new ArrayList<Argument>();

	public Argument specArg(String name, String description) {
		return add(new Argument(name, description));
	}

	public Argument specArg(String name, String description, Class<?> type) {
		if (File.class.equals(type)) {
			return add(new FileArgument(name, description));
		}
		return add(new Argument(name, description));
	}

	public ArgumentContext parse(String[] words) throws IllegalArgumentException {
		ArgumentContext ctx = new ArgumentContext();
		for (int i = 0; i < words.length; i++) {
			String word = words[i];
			Argument arg = find(word);
			if (arg == null) {
				if (word.startsWith("--")) {
					throw new IllegalArgumentException("unknown argument " + word);
				}
				throw new IllegalArgumentException("unexpected word '" + word + "'");
			}
			String value = null;
			if (i + 1 < words.length && !words[i + 1].startsWith("--")) {
				value = words[++i];
			}
			ctx.put(arg, value);
		}
		for (Argument arg : arguments) {
			if (arg.isRequired() && !ctx.isProvided(arg)) {
				throw new IllegalArgumentException("missing required argument " + arg.name);
			}
			arg.check(ctx);
		}
		for (Argument arg : arguments) {
			arg.prepare(ctx);
		}
		return ctx;
	}

	public String usage(String description) {
		StringBuilder sb = new StringBuilder();
		if (description != null) {
			sb.append(description).append('\n');
		}
		if (arguments.isEmpty()) {
			return sb.toString();
		}
		sb.append('\n').append("Arguments:").append('\n');
		int width = 0;
		for (Argument arg : arguments) {
			width = Math.max(width, arg.usageName().length());
		}
		for (Argument arg : arguments) {
			sb.append("  ").append(arg.usageName());
			for (int i = arg.usageName().length(); i < width + 3; i++) {
				sb.append(' ');
			}
			sb.append(arg.description == null ? "" : arg.description);
			if (arg.isOptional()) {
				sb.append(" [optional]");
			}
			if (arg.getInstanceValue() != null) {
				sb.append(" [default: ").append(arg.getInstanceValue()).append(']');
			}
			if (arg.isRequired()) {
				sb.append(" [required]");
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	private Argument add(Argument arg) {
		arguments.add(arg);
		return arg;
	}

	private Argument find(String name) {
		for (Argument arg : arguments) {
			if (arg.name.equals(name)) {
				return arg;
			}
		}
		return null;
	}
}
