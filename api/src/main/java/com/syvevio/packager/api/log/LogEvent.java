/*
 * Holds one log entry: date, thread, level, name, message and an optional throwable. All fields
 * are final and set only by the constructor, and each has a matching getter.
 */
package com.syvevio.packager.api.log;

import java.util.Date;

public class LogEvent {
    private final Date date;
    private final String thread;
    private final Level level;
    private final String name;
    private final String message;
    private final Throwable exception;

    public LogEvent(Date date, String thread, Level level, String name, String message, Throwable t) {
        this.date = date;
        this.thread = thread;
        this.level = level;
        this.name = name;
        this.message = message;
        this.exception = t;
    }

    /**
     * Severity values for an event; their ordinal order is the declaration order, TRACE first.
     */
    public enum Level {
        TRACE,
        DEBUG,
        INFO,
        WARN,
        ERRROR
    }

    public Date getDate() {
        return date;
    }

    public String getThread() {
        return thread;
    }

    public Level getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getException() {
        return exception;
    }

    /**
     * Joins level, date, thread, name and message with single spaces. The throwable's own toString
     * is appended only when one was given, so a null exception adds no trailing text.
     */
    public String toString() {
        if (exception == null) {
            return level + " " + date + " " + thread + " " + name + " " + message;
        } else {
            return level + " " + date + " " + thread + " " + name + " " + message + " " + exception;
        }
    }

}
