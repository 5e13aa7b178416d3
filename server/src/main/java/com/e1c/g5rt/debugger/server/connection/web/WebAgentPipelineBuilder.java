/*
 * Handles a web client's request to attach to a debug session. It checks the protocol version in
 * the query string and then finds the target session, either directly by sessionId or by waiting
 * up to 10 seconds for a session of the given appId. It then switches the channel to WebSockets
 * and appends a message handler bound to that session. Each rejection path returns a RequestAnswer
 * naming the reason instead of throwing, and ALLOWED is returned only after the pipeline is fully
 * built.
 */
package com.e1c.g5rt.debugger.server.connection.web;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.debugger.core.RequestAnswer;
import com.e1c.g5rt.debugger.server.ISession;
import com.e1c.g5rt.debugger.server.ISessionManager;
import com.e1c.g5rt.debugger.server.ServerLoggerFactory;
import com.e1c.g5rt.debugger.server.internal.channelReaders.WebClientMessageHandler;
import com.e1c.g5rt.debugger.server.spi.ISessionWaiter;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

final class WebAgentPipelineBuilder {

    private static final Logger LOGGER = ServerLoggerFactory.getLogger();

    private static final String APP_ID_PARAM = "appId"; //$NON-NLS-1$
    private static final String SESSION_ID_PARAM = "sessionId"; //$NON-NLS-1$
    private static final String VERSION_PARAM = "ver"; //$NON-NLS-1$

    private final ISessionManager sessionManager;
    /**
     * Consulted only when the request carries appId but no sessionId.
     */
    private final ISessionWaiter waitingForSessionManager;

    WebAgentPipelineBuilder(ISessionManager sessionManager, ISessionWaiter waitingForSessionManager) {
        this.sessionManager = sessionManager;
        this.waitingForSessionManager = waitingForSessionManager;
    }

    /**
     * Checks run in a fixed order: version, session id, session lookup, then WebSocket upgrade. A
     * version mismatch is therefore reported even when the session parameters are also bad, and
     * the pipeline is changed only once every earlier check has passed.
     */
    @Nullable
    RequestAnswer makePipeline(final ChannelHandlerContext context, final QueryStringDecoder queryStringDecoder) {
        LOGGER.debug("Making web client debug pipeline. requestParams={}", queryStringDecoder.parameters()); //$NON-NLS-1$

        // A missing version is answered the same way as a client older than the server.
        if (!queryStringDecoder.parameters().containsKey(VERSION_PARAM)) {
            LOGGER.warn("Request from web client doesn't contain protocol version. expectedParam={}", VERSION_PARAM); //$NON-NLS-1$
            return RequestAnswer.WRONG_WEB_CLIENT_PROTOCOL_SERVER_VERSION_BIGGER;
        }

        // Stays -1 if parsing fails, so e.g. ver=abc compares below 18 and gets the same answer as
        // a missing parameter.
        int versionOfProtocol = -1;
        // Only the first value of a repeated parameter is read, e.g. ?ver=18&ver=17 yields 18.
        String candidateForVersion = queryStringDecoder.parameters().get(VERSION_PARAM).get(0);
        try {
            versionOfProtocol = Integer.parseInt(candidateForVersion);
        }
        catch (NumberFormatException e) {
            LOGGER.warn("Web client requesting incorrect protocol version''{}''.", candidateForVersion); //$NON-NLS-1$
        }

        // 18 is the debug protocol version of the server
        if (versionOfProtocol != 18) {
            LOGGER.warn("Different debug protocol versions: server is ver='{}' but web client is requesting ver='{}'", //$NON-NLS-1$
                    18, versionOfProtocol);
            // Worked cases: ver=19 means the server is older and gets ..._SERVER_VERSION_SMALLER;
            // ver=17 or -1 gets ..._SERVER_VERSION_BIGGER.
            return versionOfProtocol > 18
                    ? RequestAnswer.WRONG_WEB_CLIENT_PROTOCOL_SERVER_VERSION_SMALLER
                    : RequestAnswer.WRONG_WEB_CLIENT_PROTOCOL_SERVER_VERSION_BIGGER;
        }

        String sessionId;
        // An explicit sessionId takes precedence when both sessionId and appId are present.
        if (queryStringDecoder.parameters().containsKey(SESSION_ID_PARAM)) {
            sessionId = queryStringDecoder.parameters().get(SESSION_ID_PARAM).get(0);
            LOGGER.debug("Got sessionId={} from web client request", sessionId); //$NON-NLS-1$
        }
        else if (queryStringDecoder.parameters().containsKey(APP_ID_PARAM)) {
            String applicationId = queryStringDecoder.parameters().get(APP_ID_PARAM).get(0);
            LOGGER.debug("Got applicationId={} from web client request, waiting for session.", applicationId); //$NON-NLS-1$
            // we got appId - need to wait for its session
            sessionId = waitingForSessionManager.waitForSession(applicationId, 10L, TimeUnit.SECONDS);
            LOGGER.debug("Waiting for session by appId={} finished , got sessionId='{}'", applicationId, sessionId); //$NON-NLS-1$
        }
        else {
            sessionId = null; // will be processed below
        }
        // Reached with null either when neither parameter was sent or when the wait for the appId
        // timed out.
        if (sessionId == null) {
            LOGGER.warn("Server failed to detect session witch web client want to attach. request={}", //$NON-NLS-1$
                    queryStringDecoder.rawQuery());
            return RequestAnswer.BAD_REQUEST_PARAMS;
        }

        final ISession session = sessionManager.getSession(sessionId);
        // getSession does not return null for an unknown id; an empty session id is treated here
        // as not found.
        if (session.getSessionId().isEmpty()) {
            LOGGER.warn("Web client is requesting session with id={} but server doesn't find it.", sessionId); //$NON-NLS-1$
            return RequestAnswer.SESSION_DOES_NOT_EXIST;
        }

        try {
            LOGGER.debug("Upgrading context to WebSockets"); //$NON-NLS-1$
            // An unknown message format surfaces as IllegalArgumentException and is mapped to
            // BAD_REQUEST_PARAMS below.
            WebSocketHelper.upgradeContextToWebSockets(queryStringDecoder, context);
        }
        catch (IllegalArgumentException e) {
            LOGGER.warn("Can't upgrade to web sockets due to error", e); //$NON-NLS-1$
            return RequestAnswer.BAD_REQUEST_PARAMS;
        }

        // Added after the encoder and decoder that the upgrade appended, so in Netty's inbound
        // order it receives messages already decoded.
        context.pipeline().addLast(new WebClientMessageHandler(session));
        return RequestAnswer.ALLOWED;
    }
}
