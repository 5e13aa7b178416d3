package com.e1c.g5rt.debugger.server.spi;

import com.e1c.annotations.Nullable;

import java.util.concurrent.TimeUnit;

/**
 * Waits for the session of an application to be registered.
 */
public interface ISessionWaiter {

    /**
     * @return id of the application's session, or null if none is registered within the timeout.
     */
    @Nullable
    String waitForSession(String applicationId, long timeout, TimeUnit timeUnit);
}
