/*
 * Turns a RequestAnswer into a complete HTTP/1.1 response. status picks the HTTP status, text
 * looks up the localized message keyed by the answer's enum name, and build wraps its UTF-8 bytes
 * with a plain-text content type and a matching length. The caller owns the returned response and
 * must release it, as BadResponses.toJson does.
 */
package com.e1c.g5rt.debugger.core;

import com.e1c.g5.i18n.G5I18nActionTemplate;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Builds the HTTP answer to a connecting client, its text in the current thread's locales of
 * {@link G5I18nActionTemplate}, English when none of them has a translation.
 */
public final class ResponseBuilder {

    private static final String MESSAGES = "com.e1c.g5rt.debugger.core.messages";

    public static FullHttpResponse build(RequestAnswer answer) {
        // The length header counts bytes, not characters: "Сеанс" is 5 characters but 10 bytes in
        // UTF-8, so the string is encoded once and the array's length is used.
        byte[] text = text(answer).getBytes(StandardCharsets.UTF_8);
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status(answer),
                Unpooled.wrappedBuffer(text));
        response.headers()
                .set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8")
                .setInt(HttpHeaderNames.CONTENT_LENGTH, text.length);
        return response;
    }

    private static HttpResponseStatus status(RequestAnswer answer) {
        switch (answer) {
            case ALLOWED:
                return HttpResponseStatus.OK;
            case FORBIDDEN_BY_AUTHORISATION_SERVICE:
            case DEBUG_IS_DISABLED_IN_APPLICATION:
                return HttpResponseStatus.FORBIDDEN;
            case APPLICATION_DOES_NOT_EXIST:
            case SESSION_DOES_NOT_EXIST:
                return HttpResponseStatus.NOT_FOUND;
            case SESSION_WITH_THIS_KEY_ALREADY_EXISTS:
                return HttpResponseStatus.CONFLICT;
            case INTERNAL_SERVER_ERROR:
                return HttpResponseStatus.INTERNAL_SERVER_ERROR;
            default:
                // bad parameters and protocol version mismatches
                return HttpResponseStatus.BAD_REQUEST;
        }
    }

    private static String text(RequestAnswer answer) {
        // The locales come highest preference first; the first one with its own translation wins.
        for (Locale locale : G5I18nActionTemplate.getLocales()) {
            ResourceBundle bundle = ResourceBundle.getBundle(MESSAGES, locale);
            // ResourceBundle.getBundle falls back to another bundle when a locale has no file of
            // its own. Comparing languages skips such fallbacks, so for locales de, ru, en a
            // missing de file does not end the search before ru.
            if (bundle.getLocale().getLanguage().equals(locale.getLanguage())) {
                return bundle.getString(answer.name());
            }
        }
        return ResourceBundle.getBundle(MESSAGES, Locale.ROOT).getString(answer.name());
    }

    private ResponseBuilder() {
    }
}
