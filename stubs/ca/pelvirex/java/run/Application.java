// Stand-in for the maker's ca.pelvirex.java.run.Application: the base of command-line programs (logging, arguments, usage, run).
package ca.pelvirex.java.run;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;

import java.lang.reflect.Constructor;

import org.apache.log4j.Logger;

public abstract class Application {
	protected static Class<?> mainClass;

	protected final Logger log = Logger.getLogger(getClass());

	private final String description;

	public Application(String description) {
		this.description = description;
	}

	protected abstract void specifyArguments(ArgumentSpecification spec);

	protected abstract void run(ArgumentContext ctx) throws Throwable;

	public static void main(String[] args) {
		LogManager.loadLogging();
		Application app = createApplication();
		ArgumentSpecification spec = new ArgumentSpecification();
		app.specifyArguments(spec);
		ArgumentContext ctx;
		try {
			ctx = spec.parse(args);
		} catch (IllegalArgumentException e) {
			System.err.println("Error: " + e.getMessage());
			System.err.println();
			System.err.print(spec.usage(app.description));
			System.exit(1);
			return;
		}
		try {
			app.run(ctx);
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
	}

	private static Application createApplication() {
		try {
			Constructor<?> cons = mainClass.getDeclaredConstructor();
			cons.setAccessible(true);
			return (Application) cons.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + mainClass, e);
		}
	}
}
