/*
 * Checked exception for debugger failures, built from a message, a cause or both; more specific
 * failures such as SessionAlreadyExistsException extend it.
 */
package com.e1c.g5rt.debugger.core;

/**
 * Base of the debugger's checked exceptions.
 */
public class DebuggerException extends Exception {

    public DebuggerException(String message) {
        super(message);
    }

    public DebuggerException(String message, Throwable cause) {
        super(message, cause);
    }

    public DebuggerException(Throwable cause) {
        super(cause);
    }
}
