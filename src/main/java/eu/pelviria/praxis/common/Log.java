package eu.pelviria.praxis.common;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

	/**
	 * The program's log; only warnings and errors are shown by default.
	 */
	public static final Logger log = Logger.getLogger("eu.pelviria.praxis");

	/**
	 * One line for each program run and each file it produced.
	 */
	public static final Logger execution = Logger.getLogger("eu.pelviria.praxis.execution");

	static {
		// The execution logger has no level of its own, so it inherits this one.
		log.setLevel(Level.WARNING);
	}
}
