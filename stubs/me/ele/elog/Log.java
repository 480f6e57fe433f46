package me.ele.elog;

import org.slf4j.Logger;

/**
 * Stand-in for the maker's logger: hands every message on to slf4j, with {} placeholders.
 */
public class Log {
    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void error(String format, Object... args) {
        logger.error(format, args);
    }

    public void error(String message, Throwable t) {
        logger.error(message, t);
    }
}
