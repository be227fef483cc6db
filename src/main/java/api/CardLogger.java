/*
 * Receives log messages, each with a severity level and a source tag.
 */
package api;

public interface CardLogger {
    enum LogLevel {DEBUG, INFO, WARNING, ERROR}

    ;

    void log(LogLevel level, String tag, String message);
}
