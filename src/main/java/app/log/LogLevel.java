/*
 * Severity levels taken by every Logger.log overload, declared from most to least severe.
 */
package app.log;

public enum LogLevel {
    ERROR,
    WARNING,
    INFO,
    DEBUG
}
