package jec.utils;

import org.apache.log4j.Logger;

/**
 * The library's one log4j logger, named "jec".
 */
public class AppLogger {
	/**
	 * Every caller shares this logger, so its level is set under "jec".
	 */
	private static final Logger logger = Logger.getLogger("jec");

	public static Logger getLogger() {
		return logger;
	}
}
