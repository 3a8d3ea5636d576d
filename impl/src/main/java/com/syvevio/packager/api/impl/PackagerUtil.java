/*
 * Static helpers that prefix debug messages with an area tag and log them through the caller's
 * SLF4J logger, and that log errors with or without a throwable.
 */
package com.syvevio.packager.api.impl;

import javax.annotation.Nonnull;

import org.slf4j.Logger;

/**
 * Debug output of one area (discovery, shell, JavaScript, state machine, service) and errors, through the caller's logger.
 */
public class PackagerUtil {

	public static void debugDiscovery(@Nonnull Logger log, String message) {
		debug(log, "discovery", message);
	}

	public static void debugShell(@Nonnull Logger log, String message) {
		debug(log, "shell", message);
	}

	public static void debugJavaScript(@Nonnull Logger log, String message) {
		debug(log, "javascript", message);
	}

	public static void debugStateMachine(@Nonnull Logger log, String message) {
		debug(log, "statemachine", message);
	}

	public static void debugService(@Nonnull Logger log, String message) {
		debug(log, "service", message);
	}

	public static void error(@Nonnull Logger log, String message) {
		log.error(message);
	}

	public static void error(@Nonnull Logger log, @Nonnull Throwable throwable) {
		log.error(throwable.getMessage(), throwable);
	}

	/**
	 * The isDebugEnabled check skips building the prefixed string when debug is off; for example,
	 * area shell and message x give [shell] x.
	 */
	private static void debug(@Nonnull Logger log, String area, String message) {
		if (log.isDebugEnabled()) {
			log.debug("[" + area + "] " + message);
		}
	}
}
