package com.e1c.g5rt.debugger.server;

import com.e1c.g5rt.debugger.core.DebuggerException;

import java.net.BindException;

/**
 * Server address is already in use by another application.
 */
public final class AddressAlreadyInUseException extends DebuggerException {

    /**
     * The BindException is kept as the cause, so the failed address details stay available.
     */
    public AddressAlreadyInUseException(String message, BindException error) {
        super(message, error);
    }
}
