/*
 * Handles the HTTP request that opens an IDE debug connection. It checks headers, compares the
 * requested protocol version with the server's version 18, and authenticates the Authorization
 * token through IDebugClientAuthenticator to get an application id. It then registers a session
 * and upgrades the channel to WebSockets. Each stage reports its outcome as a RequestAnswer, and
 * the first non-ALLOWED answer stops the flow and is returned to the caller. On success an
 * IDEDebugClientMessageHandler for the new session is appended to the channel pipeline.
 */
package com.e1c.g5rt.debugger.server.connection.web;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.debugger.core.DebugIsDisabledInApplicationException;
import com.e1c.g5rt.debugger.core.RequestAnswer;
import com.e1c.g5rt.debugger.core.SessionAlreadyExistsException;
import com.e1c.g5rt.debugger.server.ApplicationDoesNotExistException;
import com.e1c.g5rt.debugger.server.ISession;
import com.e1c.g5rt.debugger.server.ISessionManager;
import com.e1c.g5rt.debugger.server.ServerLoggerFactory;
import com.e1c.g5rt.debugger.server.internal.channelReaders.IDEChannelContext;
import com.e1c.g5rt.debugger.server.internal.channelReaders.IDEDebugClientMessageHandler;
import com.e1c.g5rt.debugger.server.spi.IDebugClientAuthenticator;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.QueryStringDecoder;

import org.slf4j.Logger;

/**
 * Build pipeline for debug client (IDE)
 */
final class DebugClientPipelineBuilder {

    private static final Logger LOGGER = ServerLoggerFactory.getLogger();
    private static final String LOGGER_PREFIX = "DebugClientPipeline";

    private final ISessionManager sessionManager;

    private final IDebugClientAuthenticator debugTokenResolver;

    DebugClientPipelineBuilder(ISessionManager sessionManager,
            IDebugClientAuthenticator debugTokenResolver) {
        this.sessionManager = sessionManager;
        this.debugTokenResolver = debugTokenResolver;
    }

    /**
     * Returns ALLOWED only when authentication, session registration and the WebSocket upgrade all
     * succeed; otherwise it returns the answer of the stage that failed, which PipelineSelector
     * turns into a closing response.
     */
    @Nullable
    RequestAnswer makePipeline(ChannelHandlerContext context
            , QueryStringDecoder queryStringDecoder
            , FullHttpRequest request) {

        LOGGER.debug("Client authentication started");
        AuthenticationResult authResult = authenticateClient(request);

        if (authResult.requestAnswer != RequestAnswer.ALLOWED) {
            LOGGER.debug("Client authentication failed. answer={}", authResult);
            return authResult.requestAnswer;
        } else {
            LOGGER.debug("Client authentication succeed. answer={}", authResult);
            return registerClient(request, queryStringDecoder, context, authResult.applicationId);
        }
    }

    /**
     * Checks run in a fixed order and the first failure wins; for example, a request lacking
     * X-Debug-SessionId gets BAD_REQUEST_PARAMS even if its version header is also wrong.
     */
    private AuthenticationResult authenticateClient(FullHttpRequest request) {
        if (request.headers() == null) {
            LOGGER.warn("{}: http request from IDE doesn't contain headers.", LOGGER_PREFIX);
            return authFail(RequestAnswer.BAD_REQUEST_PARAMS);
        }

        if (!request.headers().contains("X-Debug-SessionId")) {
            LOGGER.warn("{}:headers don't contain {}", LOGGER_PREFIX, "X-Debug-SessionId");
            return authFail(RequestAnswer.BAD_REQUEST_PARAMS);
        }

        if (!request.headers().contains("X-Debug-Version")) {
            LOGGER.warn("{}: http request from IDE doesn't contain header with version: {}",
                    LOGGER_PREFIX, "X-Debug-Version");
            // A missing version header is reported the same way as an IDE older than the server.
            return authFail(RequestAnswer.WRONG_IDE_PROTOCOL_SERVER_VERSION_BIGGER);
        } else {
            int ideProtocolVersion = parseIdeProtocolVersion(request);
            // Worked cases: header 19 gives SERVER_VERSION_SMALLER, 17 gives
            // SERVER_VERSION_BIGGER, and an unparseable value becomes -1 and so also gives
            // SERVER_VERSION_BIGGER.
            if (ideProtocolVersion != 18) {
                LOGGER.warn("{}: server protocol version is {} and IDE requests {}.",
                        LOGGER_PREFIX, 18, ideProtocolVersion);
                if (18 < ideProtocolVersion) {
                    return authFail(RequestAnswer.WRONG_IDE_PROTOCOL_SERVER_VERSION_SMALLER);
                } else {
                    return authFail(RequestAnswer.WRONG_IDE_PROTOCOL_SERVER_VERSION_BIGGER);
                }
            }
        }

        String debugToken = request.headers().get("Authorization");
        // A null application id from the authenticator is the rejection signal; any non-null id
        // counts as success.
        String applicationId = debugTokenResolver.authenticateAndGetApplicationId(debugToken);
        if (applicationId == null) {
            LOGGER.info("Debug token resolving service blocked token. "
                    + "Rejecting debug session initialization.");
            return authFail(RequestAnswer.FORBIDDEN_BY_AUTHORISATION_SERVICE);
        }

        LOGGER.info("Authentication of debug client succeed. applicationId={}", applicationId);
        return AuthenticationResult.success(applicationId);
    }

    private int parseIdeProtocolVersion(FullHttpRequest request) {
        // -1 is the fallback for any value Integer.parseInt rejects, so such a header can never
        // match version 18.
        int ideProtocolVersion = -1;
        String version = request.headers().get("X-Debug-Version");
        try {
            ideProtocolVersion = Integer.parseInt(version);
        } catch (NumberFormatException e) {
            LOGGER.warn("{}: http request from IDE contains bad header with version. Can't parse:\"{}\".",
                    LOGGER_PREFIX, version);
        }
        return ideProtocolVersion;
    }

    @Nonnull
    private AuthenticationResult authFail(RequestAnswer failureReason) {
        return AuthenticationResult.fail(failureReason);
    }

    /**
     * The session is registered before the WebSocket upgrade, and the message handler is appended
     * only once both steps succeed.
     */
    private RequestAnswer registerClient(FullHttpRequest request
            , QueryStringDecoder queryStringDecoder
            , ChannelHandlerContext context
            , String applicationId) {

        LOGGER.info("Got applicationId={} for debug from PaaS", applicationId);
        String token = request.headers().get("Authorization");
        ISession session;
        String errorString = "Error occurred during client registration.";
        try {
            String sessionId = request.headers().get("X-Debug-SessionId");
            // The channel context bundles the Netty channel with the session id header, the
            // authenticated application id and the raw token, and is passed to the manager as the
            // session's IDE output.
            IDEChannelContext channelContext = new IDEChannelContext(context.channel()
                    , sessionId
                    , applicationId
                    , token);
            session = sessionManager.registerSession(channelContext);
        } catch (SessionAlreadyExistsException e) {
            LOGGER.warn("Got session already exists during client registration", e);
            return RequestAnswer.SESSION_WITH_THIS_KEY_ALREADY_EXISTS;
        } catch (DebugIsDisabledInApplicationException e) {
            LOGGER.warn(errorString, e);
            return RequestAnswer.DEBUG_IS_DISABLED_IN_APPLICATION;
        } catch (ApplicationDoesNotExistException e) {
            LOGGER.warn(errorString, e);
            return RequestAnswer.APPLICATION_DOES_NOT_EXIST;
        } catch (Exception e) {
            LOGGER.warn(errorString, e);
            return RequestAnswer.INTERNAL_SERVER_ERROR;
        }
        try {
            // The upgrade uses the query parameters as well as the context; an
            // IllegalArgumentException from it is answered as bad request parameters.
            WebSocketHelper.upgradeContextToWebSockets(queryStringDecoder, context);
        } catch (IllegalArgumentException e) {
            LOGGER.warn(errorString, e);
            return RequestAnswer.BAD_REQUEST_PARAMS;
        }
        context.pipeline().addLast(new IDEDebugClientMessageHandler(session));
        return RequestAnswer.ALLOWED;
    }

    /**
     * Pairs the authentication answer with the application id; only success sets the id, while
     * fail leaves it null.
     */
    private static class AuthenticationResult {
        private final String applicationId;
        private final RequestAnswer requestAnswer;

        private AuthenticationResult(RequestAnswer requestAnswer, String applicationId) {
            this.applicationId = applicationId;
            this.requestAnswer = requestAnswer;
        }

        private static AuthenticationResult fail(RequestAnswer result) {
            return new AuthenticationResult(result, null);
        }

        private static AuthenticationResult success(String applicationId) {
            return new AuthenticationResult(RequestAnswer.ALLOWED, applicationId);
        }

        @Override
        public String toString() {
            return "AuthenticationResult{" +
                    "applicationId='" + applicationId + '\'' +
                    ", requestAnswer=" + requestAnswer +
                    '}';
        }
    }
}
