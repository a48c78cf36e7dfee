// Stand-in for the maker's ca.pelvirex.java.spec.argument.FileArgument: an argument naming a file or directory, checked when parsed.
package ca.pelvirex.java.spec.argument;

import java.io.File;

public class FileArgument extends Argument {
	private boolean mustExist = false;
	private boolean mustBeDirectory = false;
	private boolean create = false;

	FileArgument(String name, String description) {
		super(name, description);
	}

	public void setMustExist() {
		mustExist = true;
	}

	public void setMustBeDirectory() {
		mustBeDirectory = true;
	}

	public void createIfDoesntExist() {
		create = true;
	}

	public File getFileValue(ArgumentContext ctx) {
		String value = getStringValue(ctx);
		if (value == null) {
			return null;
		}
		return new File(value);
	}

	@Override
	String usageName() {
		return name + " <file>";
	}

	@Override
	void check(ArgumentContext ctx) {
		if (isProvided(ctx) && ctx.getValue(this) == null) {
			throw new IllegalArgumentException("argument " + name + " needs a file name");
		}
		File file = getFileValue(ctx);
		if (file == null) {
			return;
		}
		if (!file.exists()) {
			if (create) {
				return;
			}
			if (mustExist || mustBeDirectory) {
				throw new IllegalArgumentException("argument " + name + ": "
						+ (mustBeDirectory ? "directory" : "file") + " does not exist: " + file.getPath());
			}
			return;
		}
		if (mustBeDirectory && !file.isDirectory()) {
			throw new IllegalArgumentException("argument " + name + ": not a directory: " + file.getPath());
		}
	}

	@Override
	void prepare(ArgumentContext ctx) {
		File file = getFileValue(ctx);
		if (create && file != null && !file.exists() && !file.mkdirs()) {
			throw new IllegalArgumentException("argument " + name + ": could not create directory: " + file.getPath());
		}
	}
}
