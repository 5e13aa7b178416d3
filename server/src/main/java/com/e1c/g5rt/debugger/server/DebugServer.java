package com.e1c.g5rt.debugger.server;

import com.e1c.g5rt.debugger.core.DebuggerException;
import com.e1c.g5rt.debugger.server.internal.SessionManager;
import com.e1c.g5rt.debugger.server.internal.WaitingForSessionManager;
import com.e1c.g5rt.debugger.server.spi.ISessionWaiter;

import org.slf4j.Logger;

/**
 * Root of the library. Gives access to all its facilities and is responsible for their initialization.
 * All essential parts that are operating inside are exposed through {@linkplain ISessionManager} interface.
 * It is the starting point for the library's user.
 *
 * Server requires other parts to be initialized in proper order. A typical use case generally looks like this:
 *
 * <pre>{@code
 *   try (DebugServer debugServer = new DebugServer()) {
 *       debugServer.runWith(connectionService);
 *       // use debugServer.getSessionManager() to send some messages to Java server
 *   }
 * }</pre>
 *
 * Debug protocol handling details are located in {@linkplain ISessionManager} and {@link ISession} interfaces.
 *
 * After debug session is started it works in a very autonomic way. User's responsibility is only to send
 * sample messages to Java server.
 */
public final class DebugServer implements AutoCloseable {

    private static final Logger LOGGER = ServerLoggerFactory.getLogger();

    /**
     * Also registered as the session unregistered callback and the session resolver, because the
     * interface extends both.
     */
    private final SessionManager sessionManager;
    private final WaitingForSessionManager waitingForSessionManager;

    private IConnectionsService connections;
    private boolean isRunning = false;

    /**
     * Creates server instance with debug is enabled in all applications.
     */
    public DebugServer() {
        this(new SessionManager());
    }

    /**
     * Creates server instance with custom {@link IAppDebugSettingsService}.
     */
    public DebugServer(IAppDebugSettingsService appDebugSettingsService) {
        this(new SessionManager(appDebugSettingsService));
    }

    /**
     * The waiter is subscribed to session registrations here, so it sees every session from the
     * start.
     */
    private DebugServer(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
        this.waitingForSessionManager = new WaitingForSessionManager(sessionManager);
        sessionManager.setOnSessionRegistered(waitingForSessionManager);
    }

    /**
     * Runs debug server with {@linkplain IConnectionsService}.
     *
     * @throws DebuggerException if error occur on server start.
     */
    public void runWith(IConnectionsService connections) throws DebuggerException {
        // Connections are stored and the running flag is set only after start succeeds. After a
        // failed start, stop and close do nothing.
        try {
            LOGGER.info("Starting debug server.");
            connections.start();
            this.connections = connections;
            isRunning = true;
            LOGGER.info("Debug server started.");
        } catch (Exception e) {
            LOGGER.error("Failed to start debug server.");
            // DebuggerException subclasses such as AddressAlreadyInUseException reach the caller
            // unchanged. Any other failure is wrapped.
            if (e instanceof DebuggerException) {
                throw (DebuggerException) e;
            }
            throw new DebuggerException(e);
        }
    }

    /**
     * Stops all debug sessions and server itself.
     */
    public void stop() {
        if (!isRunning) {
            return;
        }

        // The flag is cleared before shutdown, so a second stop or close does nothing, even if
        // this one throws.
        isRunning = false;
        try {
            LOGGER.info("Stopping debug server.");
            // Sessions are shut down while the transport is still running. The connections stop
            // only afterwards.
            sessionManager.shutdown();
            connections.stop();
            LOGGER.info("Debug server was stopped.");
        } catch (Exception e) {
            LOGGER.error("Failed to stop debug server.", e);
        }
    }

    /**
     * Calls {@linkplain #stop()} if it is allowed by the server's state.
     */
    @Override
    public void close() {
        if (isRunning) {
            stop();
        }
    }

    /**
     * Provides access to {@linkplain ISessionManager} interface, the point of interaction with the server.
     */
    public ISessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * Provides access to {@linkplain ISessionWaiter} interface for waiting for changes in sessions list.
     */
    public ISessionWaiter getWaitingForSessionManager() {
        return waitingForSessionManager;
    }
}
