package me.ele.elog;

import org.slf4j.LoggerFactory;

/**
 * Stand-in for the maker's log factory: one slf4j logger per class.
 */
public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return new Log(LoggerFactory.getLogger(cls));
    }
}
