package com.e1c.g5rt.debugger.server.spi;

import com.e1c.annotations.Nullable;

/**
 * Finds the session of an application.
 */
public interface IDebugSessionResolver {

    /**
     * @return id of the application's session, or null if it has none.
     */
    @Nullable
    String getSessionId(String applicationId);
}
