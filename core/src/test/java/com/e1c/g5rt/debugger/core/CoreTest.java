/*
 * Checks the core without a network. Answers built by ResponseBuilder are read back through
 * BadResponses.toJson under chosen locales. Each pair of WebSocket codecs is run through an
 * EmbeddedChannel to show that a message survives encoding and decoding.
 */
package com.e1c.g5rt.debugger.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.e1c.g5.i18n.G5I18nActionTemplate;
import com.e1c.g5rt.debugger.core.netty.WebSocketJsonMessageDecoder;
import com.e1c.g5rt.debugger.core.netty.WebSocketJsonMessageEncoder;
import com.e1c.g5rt.debugger.core.netty.WebSocketProtobufMessageDecoder;
import com.e1c.g5rt.debugger.core.netty.WebSocketProtobufMessageEncoder;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CoreTest {

    private static JSONObject answer(RequestAnswer answer, String... languages) {
        // A one-element array lets the lambda passed to executeWithLocale hand its result back,
        // because a lambda cannot assign a local variable.
        JSONObject[] json = new JSONObject[1];
        // Each argument is a language code such as "ru"; passing no arguments gives an empty list.
        List<Locale> locales = Arrays.stream(languages).map(Locale::new).toList();
        G5I18nActionTemplate.executeWithLocale(locales,
                () -> json[0] = new JSONObject(BadResponses.toJson(ResponseBuilder.build(answer))));
        return json[0];
    }

    @Test
    void answersInTheFirstLanguageThatHasATranslation() {
        JSONObject english = answer(RequestAnswer.SESSION_DOES_NOT_EXIST);
        assertEquals(404, english.getInt("code"));
        assertEquals("The session does not exist.", english.getString("message"));
        // de has no translation of its own, so the next locale, ru, answers even though en follows
        // it.
        assertEquals("Сеанс не существует.", answer(RequestAnswer.SESSION_DOES_NOT_EXIST, "de", "ru", "en")
                .getString("message"));
        // With only de asked for, the search finds nothing and the English root text is used.
        assertEquals("Bad request parameters.", answer(RequestAnswer.BAD_REQUEST_PARAMS, "de").getString("message"));
        assertEquals(409, answer(RequestAnswer.SESSION_WITH_THIS_KEY_ALREADY_EXISTS).getInt("code"));
    }

    @Test
    void messageCodecsRoundTrip() {
        Protocol.Message message = Protocol.Message.newBuilder().setSenderId("agent").setDestinationId("target")
                .setDebugAgentAttached(Protocol.DebugAgentAttached.newBuilder().setSessionId("s1")).build();
        roundTrip(new EmbeddedChannel(new WebSocketProtobufMessageEncoder(), new WebSocketProtobufMessageDecoder()),
                message, BinaryWebSocketFrame.class);
        roundTrip(new EmbeddedChannel(new WebSocketJsonMessageEncoder(), new WebSocketJsonMessageDecoder()),
                message, TextWebSocketFrame.class);
    }

    private static void roundTrip(EmbeddedChannel channel, Protocol.Message message,
            Class<? extends WebSocketFrame> frameType) {
        // The outbound write passes only through the encoder and the inbound write only through
        // the decoder, so one channel tests both directions.
        channel.writeOutbound(message);
        WebSocketFrame frame = channel.readOutbound();
        assertInstanceOf(frameType, frame);
        channel.writeInbound(frame);
        assertEquals(message, channel.readInbound());
    }
}
