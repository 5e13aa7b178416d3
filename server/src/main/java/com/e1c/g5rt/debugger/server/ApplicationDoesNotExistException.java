/*
 * Debugger exception for an application id that names no existing application, created either with
 * an empty message or wrapping a cause.
 */
package com.e1c.g5rt.debugger.server;

import com.e1c.g5rt.debugger.core.DebuggerException;

public final class ApplicationDoesNotExistException extends DebuggerException {

    public ApplicationDoesNotExistException() {
        super("");
    }

    public ApplicationDoesNotExistException(Throwable e) {
        super(e);
    }
}
