package com.e1c.g5rt.debugger.server.spi;

import com.e1c.annotations.Nullable;

/**
 * Checks the debug token of an IDE. The library's user provides it.
 */
public interface IDebugClientAuthenticator {

    /**
     * @param debugToken value of the IDE's Authorization header, null when it has none.
     * @return id of the application that the token may debug, or null to refuse the IDE.
     */
    @Nullable
    String authenticateAndGetApplicationId(@Nullable String debugToken);
}
