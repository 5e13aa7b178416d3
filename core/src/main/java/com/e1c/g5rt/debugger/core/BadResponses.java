package com.e1c.g5rt.debugger.core;

import io.netty.handler.codec.http.FullHttpResponse;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Answers for clients that read them from a WebSocket text frame rather than from HTTP.
 */
public final class BadResponses {

    /**
     * @return the response's status code and text as a JSON object; the response is released.
     */
    public static String toJson(FullHttpResponse response) {
        try {
            return new JSONObject()
                    .put("code", response.status().code())
                    .put("message", response.content().toString(StandardCharsets.UTF_8))
                    .toString();
        } finally {
            response.release();
        }
    }

    private BadResponses() {
    }
}
