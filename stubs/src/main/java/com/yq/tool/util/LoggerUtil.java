/*
 * Stand-in for the outside library com.yq.tool.util, which no registry serves: written from the
 * callers in this project, with only the members that they use.
 */
package com.yq.tool.util;

import org.apache.log4j.Logger;

/**
 * Named log4j loggers, set up in log4j.properties.
 */
public class LoggerUtil {
	public static Logger getLOG() {
		return Logger.getLogger("log");
	}

	public static Logger getSystemLOG() {
		return Logger.getLogger("system");
	}

	/** Always reaches the console and a rolling log file. */
	public static Logger getRollingFileAndConsoleLOG() {
		return Logger.getLogger("rollingFileAndConsole");
	}
}
