/*
 * Hands back the SLF4J logger for a class, adding no wrapping or caching of its own.
 */
package com.fennerix.logging;

import org.slf4j.Logger;

/**
 * The project's entry point to logging; it hands on to SLF4J.
 */
public class LoggerFactory {

	public static Logger getLogger(Class<?> clazz) {
		return org.slf4j.LoggerFactory.getLogger(clazz);
	}

}
