/*
 * Keeps the registry of live debug sessions keyed by session id and holds at most one session per
 * application id: registering a session shuts down and drops any earlier session of the same
 * application. New registrations are checked against IAppDebugSettingsService and reported to an
 * optional IOnSessionRegistered listener. Sessions that end on their own call back into
 * onSessionUnregistered, while sessions the manager closes get a calm shutdown and are removed by
 * the manager. registerSession and shutdown are synchronized with each other; lookups read the
 * concurrent map without locking.
 */
package com.e1c.g5rt.debugger.server.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.debugger.core.DebugIsDisabledInApplicationException;
import com.e1c.g5rt.debugger.core.DebuggerException;
import com.e1c.g5rt.debugger.core.SessionAlreadyExistsException;
import com.e1c.g5rt.debugger.server.IAppDebugSettingsService;
import com.e1c.g5rt.debugger.server.IIdeOutput;
import com.e1c.g5rt.debugger.server.ISession;
import com.e1c.g5rt.debugger.server.ISessionManager;
import com.e1c.g5rt.debugger.server.ServerLoggerFactory;
import com.e1c.g5rt.debugger.server.spi.IOnSessionRegistered;
import com.e1c.g5rt.utils.common.G5Preconditions;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public final class SessionManager implements ISessionManager {

    private static final Logger LOGGER = ServerLoggerFactory.getLogger();

    private final IAppDebugSettingsService appDebugSettingsService;
    private final ConcurrentHashMap<String, Session> sessionIdToSessionMap = new ConcurrentHashMap<>();
    /**
     * Once set by shutdown, every later registerSession call throws IllegalStateException.
     */
    private volatile boolean isStopped = false;
    private IOnSessionRegistered onSessionStart;

	/**
	 * Falls back to the service that allows debugging for every application.
	 */
	public SessionManager() {
		appDebugSettingsService = DefaultAppDebugSettingsService.INSTANCE;
	}

	public SessionManager(@Nonnull IAppDebugSettingsService appDebugSettingsService) {
		G5Preconditions.checkArgumentNotNull(appDebugSettingsService);
		this.appDebugSettingsService = appDebugSettingsService;
	}

    @Override
    public ISession getSession(String sessionId) {
        final Session session = sessionIdToSessionMap.get(sessionId);
        if (session == null) {
            return ISession.NO_SESSION;
        }
        return session;
    }

    @Override
    public synchronized Session registerSession(IIdeOutput channelContext)
            throws DebuggerException {
        // Checks run in this order: manager stopped, ids present, debugging allowed, duplicate id.
        // None of them touches existing sessions, so a rejected registration leaves the registry
        // unchanged.
        if (isStopped) {
            throw new IllegalStateException("Session manager already stopped."); //$NON-NLS-1$
        }
        String sessionId = channelContext.getSessionId();
        String applicationId = channelContext.getApplicationId();

        G5Preconditions.checkIsNotNullOrEmpty(sessionId, "sessionId should not be null or empty."); //$NON-NLS-1$
        G5Preconditions.checkIsNotNullOrEmpty(applicationId, "applicationId should not be null or empty."); //$NON-NLS-1$

        LOGGER.info("Registering a new session with id={} and appId={}", sessionId, //$NON-NLS-1$
                applicationId);

		if (!appDebugSettingsService.isDebugEnabled(applicationId)) {
			throw new DebugIsDisabledInApplicationException();
        }

        // A duplicate session id is refused rather than replacing the live session.
        if (sessionIdToSessionMap.containsKey(sessionId)) {
            throw new SessionAlreadyExistsException();
        }

        // Snapshot of the values so the loop can remove entries from the map while iterating.
        Session[] sessionsToClose = sessionIdToSessionMap.values().toArray(new Session[0]);
        for (Session session : sessionsToClose) {
            if (session.getApplicationId().equals(applicationId)) {
                // Calm shutdown keeps the old session from calling onSessionUnregistered, so it is
                // removed explicitly just below. Example: A is registered for app X; registering B
                // for X shuts A down, removes A, then adds B.
                session.shutdown(true);
                String existingSessionId = session.getSessionId();

                LOGGER.info("Session on the same application is found. id={}, appId={}", existingSessionId, //$NON-NLS-1$
                        applicationId);

                LOGGER.info("Register new session id={} and kick old one id={}.", sessionId, existingSessionId); //$NON-NLS-1$
                sessionIdToSessionMap.remove(existingSessionId);
            }
        }

        Session session = new Session(this, channelContext);
        sessionIdToSessionMap.put(sessionId, session);
        // The new session is already in the map when the listener runs, and the call happens while
        // this method still holds the manager's monitor.
        if (onSessionStart != null) {
            onSessionStart.notifySessionRegistered(sessionId, applicationId);
        }

        LOGGER.info("Session with id={} for appId={} created.", session.getSessionId(), session.getApplicationId()); //$NON-NLS-1$
        return session;
    }

    @Override
    public synchronized void shutdown() {
        isStopped = true;

        Session[] sessionsToClose = sessionIdToSessionMap.values().toArray(new Session[0]);
        // The map is emptied before the sessions are closed, and calm shutdown stops them from
        // calling back into onSessionUnregistered.
        sessionIdToSessionMap.clear();

        for (Session session : sessionsToClose) {
            session.shutdown(true); // close them all
        }
        LOGGER.debug("Session manager is shutdown."); //$NON-NLS-1$
    }

    @Override
    public void onSessionUnregistered(String sessionId) {
        G5Preconditions.checkIsNotNullOrEmpty(sessionId, "sessionId should not be null or empty."); //$NON-NLS-1$
        sessionIdToSessionMap.remove(sessionId);
        LOGGER.debug("Session with SessionId = {} was unregistered.", sessionId); //$NON-NLS-1$
    }

    @Override
    public String getSessionId(String applicationId) {
        for (Session session : sessionIdToSessionMap.values()) {
            if (session.getApplicationId().equals(applicationId)) {
                return session.getSessionId();
            }
        }

        return null;
    }

    /**
     * Holds a single listener; a later call replaces it, and null turns notification off.
     */
    public void setOnSessionRegistered(IOnSessionRegistered onSessionStart) {
        this.onSessionStart = onSessionStart;
    }
}
