/*
 * Routes each new HTTP connection by the type query parameter: web_debug_agent goes to
 * WebAgentPipelineBuilder, debugclient goes to DebugClientPipelineBuilder, and any other value or
 * a missing parameter is answered with BAD_REQUEST_PARAMS and closed. The selector removes itself
 * from the channel pipeline on the first request carrying a type, so routing happens once per
 * channel. Non-HTTP messages pass straight through. Branches run under the locales from the
 * Accept-Language header, and every branch forwards the original request down the pipeline after
 * acting.
 */
package com.e1c.g5rt.debugger.server.connection.web;

import com.e1c.g5.i18n.G5I18nActionTemplate;
import com.e1c.g5rt.debugger.core.BadResponses;
import com.e1c.g5rt.debugger.core.RequestAnswer;
import com.e1c.g5rt.debugger.core.ResponseBuilder;
import com.e1c.g5rt.debugger.server.ISessionManager;
import com.e1c.g5rt.debugger.server.ServerLoggerFactory;
import com.e1c.g5rt.debugger.server.spi.IDebugClientAuthenticator;
import com.e1c.g5rt.debugger.server.spi.ISessionWaiter;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Marked sharable because it holds only final builders and no per-channel state, so one instance
 * may sit in many pipelines.
 */
@ChannelHandler.Sharable
public final class PipelineSelector extends ChannelInboundHandlerAdapter {

    private static final Logger LOGGER = ServerLoggerFactory.getLogger();

    private static final String TYPE_KEY = "type";
    private static final String WEB_AGENT_TARGET_TYPE = "web_debug_agent";
    private static final String DEBUG_CLIENT_TYPE = "debugclient";

    private final WebAgentPipelineBuilder webAgentPipelineBuilder;
    private final DebugClientPipelineBuilder debugClientPipelineBuilder;

    public PipelineSelector(ISessionManager sessionManager
            , IDebugClientAuthenticator debugTokenResolver
            , ISessionWaiter waitingForSessionManager) {

        webAgentPipelineBuilder = new WebAgentPipelineBuilder(sessionManager, waitingForSessionManager);
        debugClientPipelineBuilder = new DebugClientPipelineBuilder(sessionManager, debugTokenResolver);
    }

    @Override
    public void channelRead(ChannelHandlerContext context, Object message) {
        LOGGER.trace("Pipeline selector channel read: message={}", describeForLog(message));
        if (message instanceof FullHttpRequest) {
            FullHttpRequest request = (FullHttpRequest) message;
            QueryStringDecoder queryStringDecoder = new QueryStringDecoder(request.uri());
            if (queryStringDecoder.parameters().containsKey(TYPE_KEY)) {
                context.pipeline().remove(this);
                // Only the first value of type is used, and it is lower-cased, so
                // ?type=DebugClient selects the IDE branch.
                String value = queryStringDecoder.parameters().get(TYPE_KEY).get(0).toLowerCase();

                List<Locale> locales = getLocales(request);
                G5I18nActionTemplate.executeWithLocale(locales, () -> {
                    switch (value) {
                        case WEB_AGENT_TARGET_TYPE:
                            processWebAgent(context, message, request, queryStringDecoder);
                            break;
                        case DEBUG_CLIENT_TYPE:
                            processIDE(context, message, request, queryStringDecoder);
                            break;
                        default:
                            closeChannelWithResponse(context, message, RequestAnswer.BAD_REQUEST_PARAMS);
                            break;
                    }
                });
            } else {
                // With no type parameter the selector stays in place, but the request is answered
                // with BAD_REQUEST_PARAMS and the channel closes.
                G5I18nActionTemplate.executeWithLocale(getLocales(request),
                        () -> closeChannelWithResponse(context, message, RequestAnswer.BAD_REQUEST_PARAMS));
            }
        } else {
            // Anything other than a full HTTP request is handed to the next handler unchanged.
            context.fireChannelRead(message);
        }
    }

    /**
     * Renders a full request as method and URI only, for example GET /?type=debugclient; other
     * messages are logged as themselves.
     */
    private static Object describeForLog(Object message) {
        // Full requests carry the Authorization header, so only the request line is logged
        if (message instanceof FullHttpRequest) {
            FullHttpRequest request = (FullHttpRequest) message;
            return request.method() + " " + request.uri();
        }
        return message;
    }

    /**
     * Returns an empty list when the header is absent or empty; otherwise ranges are sorted by
     * weight, highest first, so fr;q=0.5, en yields the en locale and then fr.
     */
    private static List<Locale> getLocales(FullHttpRequest request) {

        String requestedLangs = request.headers().get("Accept-Language");
        if (requestedLangs == null || requestedLangs.isEmpty()) {
            return Collections.emptyList();
        }

        return Locale.LanguageRange.parse(requestedLangs).stream()
                .sorted(Comparator.comparing(Locale.LanguageRange::getWeight).reversed())
                .map(lr -> new Locale(lr.getRange()))
                .collect(Collectors.toList());
    }

    private void processIDE(ChannelHandlerContext context
            , Object message, FullHttpRequest request, QueryStringDecoder queryStringDecoder) {

        LOGGER.debug("Creating pipeline for debug client (IDE). message={}", describeForLog(message));
        RequestAnswer requestAnswer = debugClientPipelineBuilder.makePipeline(context, queryStringDecoder, request);
        if (requestAnswer == RequestAnswer.ALLOWED) {
            // The URI is cleared before forwarding, so handlers the builder appended receive the
            // request with an empty URI.
            request.setUri("");
            context.fireChannelRead(message);
        } else {
            closeChannelWithResponse(context, message, requestAnswer);
        }
    }

    private void processWebAgent(ChannelHandlerContext context
            , Object message, FullHttpRequest request, QueryStringDecoder queryStringDecoder) {

        // Unlike the IDE branch, the request is forwarded whatever the answer, and the answer is
        // then written as a JSON text frame.
        RequestAnswer requestAnswer = webAgentPipelineBuilder.makePipeline(context, queryStringDecoder);
        request.setUri("");
        context.fireChannelRead(message);
        // Only a refused agent has its channel closed, once the frame is flushed.
        if (requestAnswer != RequestAnswer.ALLOWED) {
            context.channel().writeAndFlush(
                            new TextWebSocketFrame(
                                    BadResponses.toJson(ResponseBuilder.build(requestAnswer))
                            ))
                   .addListener(ChannelFutureListener.CLOSE);
        } else {
            context.channel().writeAndFlush(
                            new TextWebSocketFrame(
                                    BadResponses.toJson(ResponseBuilder.build(requestAnswer))
                            ));
        }
    }

    private static void closeChannelWithResponse(ChannelHandlerContext context
            , Object message
            , RequestAnswer requestAnswer) {

        // The HTTP response is written first and the channel closes once the write completes; the
        // request is still forwarded down the pipeline afterwards.
        context.channel().writeAndFlush(ResponseBuilder.build(requestAnswer)).addListener(ChannelFutureListener.CLOSE);
        context.fireChannelRead(message);
    }
}
