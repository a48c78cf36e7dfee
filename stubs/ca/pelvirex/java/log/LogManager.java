// Stand-in for the maker's ca.pelvirex.java.log.LogManager: hands out log4j loggers and sets up console logging.
package ca.pelvirex.java.log;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class LogManager {
	private static boolean loaded = false;

	public static Logger declareLogger() {
		Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
		return Logger.getLogger(caller);
	}

	public static synchronized void loadLogging() {
		if (loaded)
			return;
		loaded = true;
		Logger root = Logger.getRootLogger();
		if (!root.getAllAppenders().hasMoreElements()) {
			root.addAppender(new ConsoleAppender(new PatternLayout("%p %c - %m%n"), ConsoleAppender.SYSTEM_ERR));
			root.setLevel(Level.WARN);
		}
	}
}
