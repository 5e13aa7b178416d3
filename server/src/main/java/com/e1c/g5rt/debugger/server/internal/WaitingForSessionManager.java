/*
 * Lets a caller block until a debug session exists for an application id, up to a timeout.
 * waitForSession first asks the resolver, then parks a Waiter in a per-application list.
 * notifySessionRegistered hands the new session id to every waiter of that application and drops
 * the list. syncObject guards the waiter map, which is shared between waiting threads, the
 * notifying thread and Waiter's own cleanup after waking.
 */
package com.e1c.g5rt.debugger.server.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.debugger.server.spi.IDebugSessionResolver;
import com.e1c.g5rt.debugger.server.spi.IOnSessionRegistered;
import com.e1c.g5rt.debugger.server.spi.ISessionWaiter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class WaitingForSessionManager implements ISessionWaiter, IOnSessionRegistered {

    private final Object syncObject = new Object();
    private final IDebugSessionResolver resolver;

    private final HashMap<String, LinkedList<Waiter>> appIdToWaitersMap = new HashMap<>();

    public WaitingForSessionManager(IDebugSessionResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    @Nullable
    public String waitForSession(String applicationId, long timeout, TimeUnit timeUnit) {
        // Fast path: if the session already exists, no waiter is created.
        String id = resolver.getSessionId(applicationId);
        if (id != null) {
            return id;
        }

        Waiter newWaiter = new Waiter(applicationId, timeout, timeUnit);

        synchronized (syncObject) {
            if (!appIdToWaitersMap.containsKey(applicationId)) {
                appIdToWaitersMap.put(applicationId, new LinkedList<>());
            }

            LinkedList<Waiter> waiters = appIdToWaitersMap.get(applicationId);
            waiters.add(newWaiter);
        }

        // double check
        id = resolver.getSessionId(applicationId);
        if (id != null) {
            return id;
        }

        // need to await it
        return newWaiter.await();
    }

    @Override
    public void notifySessionRegistered(final String sessionId, final String appId) {

        synchronized (syncObject) {
            LinkedList<Waiter> waiters = appIdToWaitersMap.get(appId);
            if (waiters == null) {
                return;
            }

            // Every waiter for the application receives the same session id. The list is then
            // removed, so a later registration for that application does not reach these waiters
            // again.
            for (Waiter w : waiters) {
                w.pulse(sessionId);
            }
            appIdToWaitersMap.remove(appId);
        }

    }

    /**
     * A one-shot wait: the latch starts at 1, so the first pulse releases await. sessionId is
     * written before countDown, and the latch's ordering makes that write visible to the awaiting
     * thread.
     */
    final class Waiter {
        private final String appId;
        private final long time;
        private final TimeUnit unit;
        private final CountDownLatch latch = new CountDownLatch(1);
        private String sessionId;

        private Waiter(String appId, long timeout, TimeUnit unit) {
            this.appId = appId;
            time = timeout;
            this.unit = unit;
        }

        void pulse(String sessionId) {
            this.sessionId = sessionId;
            latch.countDown();
        }

        String await()
        {
            try {
                // The boolean result is ignored; whether woken or timed out, the returned value is
                // whatever pulse stored, or null if it never ran.
                latch.await(time, unit);
            } catch (InterruptedException e) {
                // Restores the thread's interrupt flag before rethrowing as an unchecked
                // exception.
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }

            synchronized (syncObject) {
                // After a timeout the waiter removes itself from its list; after a pulse the list
                // is normally already gone, which the containsKey check covers.
                if (appIdToWaitersMap.containsKey(appId)) {
                    appIdToWaitersMap.get(appId).remove(this);
                }
            }
            return sessionId;
        }
    }
}
