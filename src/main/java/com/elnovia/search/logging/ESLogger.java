package com.elnovia.search.logging;

import org.slf4j.Logger;

/** A logger that hands on to slf4j. */
public class ESLogger {

	private final Logger logger;

	ESLogger(Logger logger) {
		this.logger = logger;
	}

	public void warn(String msg) {
		logger.warn(msg);
	}
}
