package com.e1c.g5rt.debugger.server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the server's classes their loggers.
 */
public final class ServerLoggerFactory {

    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    /**
     * @return the logger named after the calling class.
     */
    public static Logger getLogger() {
        return LoggerFactory.getLogger(WALKER.getCallerClass());
    }

    private ServerLoggerFactory() {
    }
}
