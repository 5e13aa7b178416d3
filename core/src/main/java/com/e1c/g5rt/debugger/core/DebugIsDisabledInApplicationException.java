package com.e1c.g5rt.debugger.core;

/**
 * Debug is switched off in the application that a session was requested for.
 */
public final class DebugIsDisabledInApplicationException extends DebuggerException {

    public DebugIsDisabledInApplicationException() {
        super("Debug is disabled in application.");
    }
}
