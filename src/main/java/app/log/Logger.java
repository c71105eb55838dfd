/*
 * Static logging entry points that take a level with a message, a throwable or both, plus a shared
 * sink field.
 */
package app.log;

public final class Logger {

    /**
     * volatile makes a newly assigned sink visible to other threads.
     */
    public static volatile LogSink logSink = new LogSink() {
    };

    public static void log(LogLevel level, String message) {
    }

    public static void log(LogLevel level, Throwable t) {
    }

    public static void log(LogLevel level, String message, Throwable t) {
    }
}
