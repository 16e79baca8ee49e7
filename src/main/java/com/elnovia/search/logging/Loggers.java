/*
 * Wraps the slf4j logger for the given class in a new ESLogger on each call.
 */
package com.elnovia.search.logging;

import org.slf4j.LoggerFactory;

public class Loggers {

	public static ESLogger getLogger(Class<?> clazz) {
		return new ESLogger(LoggerFactory.getLogger(clazz));
	}
}
