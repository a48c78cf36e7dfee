// Stand-in for the maker's ca.pelvirex.java.spec.argument.Argument: one command-line argument (--name [value]), optional or defaulted.
package ca.pelvirex.java.spec.argument;

public class Argument {
	final String name;
	final String description;
	private boolean optional = false;
	private String instanceValue;

	Argument(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public void setIsOptional() {
		optional = true;
	}

	public void setInstanceValue(String value) {
		instanceValue = value;
	}

	public boolean isProvided(ArgumentContext ctx) {
		return ctx.isProvided(this);
	}

	public String getStringValue(ArgumentContext ctx) {
		String value = ctx.getValue(this);
		if (value != null) {
			return value;
		}
		return instanceValue;
	}

	boolean isOptional() {
		return optional;
	}

	String getInstanceValue() {
		return instanceValue;
	}

	boolean isRequired() {
		return !optional && instanceValue == null;
	}

	String usageName() {
		return name;
	}

	void check(ArgumentContext ctx) {
	}

	void prepare(ArgumentContext ctx) {
	}
}
