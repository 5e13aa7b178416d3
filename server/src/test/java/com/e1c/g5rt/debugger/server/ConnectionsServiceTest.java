/*
 * End-to-end tests: each test starts a DebugServer on two ports found free just before, then talks
 * to it as real clients do. Client wraps the JDK WebSocket client for IDEs and web agents, and
 * JavaAgent writes length-delimited protobuf over a plain socket. Refusals are sent as plain HTTP
 * and compared with what ResponseBuilder builds for the same answer. Everything a client receives
 * is queued and read with a 5 second timeout, so a missing message fails the test instead of
 * hanging it.
 */
package com.e1c.g5rt.debugger.server;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5.i18n.G5I18nActionTemplate;
import com.e1c.g5rt.debugger.core.BadResponses;
import com.e1c.g5rt.debugger.core.DebuggerException;
import com.e1c.g5rt.debugger.core.Protocol;
import com.e1c.g5rt.debugger.core.RequestAnswer;
import com.e1c.g5rt.debugger.core.ResponseBuilder;
import com.google.protobuf.util.JsonFormat;

import io.netty.handler.codec.http.FullHttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs end to end: DebugServer runs with ConnectionsService on loopback, and IDEs and agents
 * connect as real clients.
 */
class ConnectionsServiceTest {

    /**
     * Client queues this in place of a message once its connection closes or fails, so tests can
     * wait for the close on the same queue.
     */
    private static final String CLOSED = "closed";
    /**
     * Pinned to HTTP/1.1 so that requests carry no HTTP/2 upgrade attempt; the web port's
     * HttpServerCodec speaks HTTP/1.x.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /**
     * JUnit makes a new test instance for each test, so each test gets its own server;
     * applicationDebugSettings swaps in a server built with application settings before starting
     * it.
     */
    private DebugServer server = new DebugServer();
    private int webPort;
    private int javaAgentPort;

    @AfterEach
    void closeServer() {
        server.close();
    }

    /** Any token but "bad" is accepted and names its application. */
    private void start() throws DebuggerException {
        // Port 0 lets the OS pick a free port, which is released at once and then bound again by
        // the server.
        webPort = freePort();
        javaAgentPort = freePort();
        // Test authenticator: token "app" debugs application "app", token "bad" is refused, and a
        // missing Authorization header gives null and is refused too.
        server.runWith(new ConnectionsService(server.getSessionManager(), server.getWaitingForSessionManager(),
                token -> "bad".equals(token) ? null : token, "127.0.0.1", webPort, javaAgentPort));
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Protocol.Message message(String senderId, String destinationId) {
        // The message has no payload. The tests use an empty destination id to reach every agent
        // when the IDE sends, and to reach the IDE when an agent sends.
        return Protocol.Message.newBuilder().setSenderId(senderId).setDestinationId(destinationId).build();
    }

    private static Protocol.Message attached(String agentId, String sessionId) {
        // The sender id becomes the agent's id and the session id picks the session to join; a
        // Java agent's first message must be this one.
        return Protocol.Message.newBuilder().setSenderId(agentId)
                .setDebugAgentAttached(Protocol.DebugAgentAttached.newBuilder().setSessionId(sessionId)).build();
    }

    private static Protocol.Message detached(String agentId) {
        return Protocol.Message.newBuilder().setSenderId(agentId)
                .setDebugAgentDetached(Protocol.DebugAgentDetached.newBuilder().setAgentId(agentId)).build();
    }

    /** An IDE that is let in; the token names the application. */
    private Client ide(String sessionId, String appId, String format) throws Exception {
        // X-Debug-SessionId names the session the IDE opens. X-Debug-Version must be 18, since 17
        // and 19 are refused in ideRefusals. Authorization goes through the test authenticator, so
        // appId serves as both token and application.
        Client ide = new Client(HTTP.newWebSocketBuilder().header("X-Debug-SessionId", sessionId)
                .header("X-Debug-Version", "18").header("Authorization", appId),
                URI.create("ws://127.0.0.1:" + webPort + "/?type=DebugClient&format=" + format), format.equals("json"));
        // Waits for the handshake, so a refused IDE fails here within 5 seconds.
        ide.connected();
        return ide;
    }

    /** Starts the server with an IDE of session s1 on application app. */
    private Client startWithIde() throws Exception {
        start();
        return ide("s1", "app", "protobuf");
    }

    private Client webAgent(String query) {
        // The handshake is not awaited here: a web agent's first text frame carries the server's
        // answer, and send connects on first use. The query must start with "&".
        return new Client(HTTP.newWebSocketBuilder(),
                URI.create("ws://127.0.0.1:" + webPort + "/?type=web_debug_agent&format=json" + query), true);
    }

    private HttpResponse<String> refusedIde(String query, String... headers) throws Exception {
        // A plain GET without WebSocket upgrade headers, so the server's refusal comes back as an
        // ordinary HTTP response; headers are given as name and value pairs.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + webPort + "/?" + query))
                .timeout(Duration.ofSeconds(5));
        return HTTP.send(request.headers(headers).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static void assertAnswer(RequestAnswer answer, HttpResponse<String> response) {
        // Built in the calling thread's locales, so the expected text depends on where this runs,
        // which answersInTheRequestedLanguage relies on.
        FullHttpResponse expected = ResponseBuilder.build(answer);
        assertEquals(expected.status().code(), response.statusCode(), answer.name());
        assertEquals(expected.content().toString(UTF_8), response.body(), answer.name());
        expected.release();
    }

    @Test
    void startsAndStops() throws Exception {
        Client ide = startWithIde();
        try (JavaAgent agent = new JavaAgent("a1", "s1")) {
            assertEquals("a1", ide.next().getSenderId());

            // Stopping sends SessionClosed to both clients before their connections close.
            server.stop();
            assertTrue(ide.next().hasSessionClosed());
            assertTrue(agent.next().hasSessionClosed());
            // parseDelimitedFrom returns null at end of stream, which shows the server closed the
            // agent's socket.
            assertNull(agent.next());
            assertEquals(CLOSED, ide.received.poll(5, TimeUnit.SECONDS));
        }
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", webPort).close());
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", javaAgentPort).close());
    }

    @Test
    void takenPortGivesAddressAlreadyInUse() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        int port = freePort();
        // Takes the Java agent port on the server's own address while the web port stays free. The
        // web port is bound first, so the failure comes after that bind succeeded.
        try (ServerSocket taken = new ServerSocket(0, 1, loopback)) {
            AddressAlreadyInUseException e = assertThrows(AddressAlreadyInUseException.class,
                    () -> server.runWith(new ConnectionsService(server.getSessionManager(),
                            server.getWaitingForSessionManager(), token -> token, "127.0.0.1", port, taken.getLocalPort())));
            assertInstanceOf(BindException.class, e.getCause());
            assertTrue(e.getMessage().contains("127.0.0.1:" + taken.getLocalPort()), e.getMessage());
        }
        // The web port, bound before the failure, was released.
        new ServerSocket(port, 1, loopback).close();
    }

    @Test
    void ideOpensSessionInJson() throws Exception {
        start();
        Client ide = ide("s1", "app", "json");
        // The session is registered as soon as the handshake completes, before any agent joins.
        assertTrue(server.getSessionManager().getSession("s1").isActive());
        try (JavaAgent agent = new JavaAgent("a1", "s1")) {
            assertEquals("a1", ide.next().getSenderId());
            // This message goes out as a JSON text frame, yet the Java agent still receives it as
            // protobuf.
            ide.send(message("ide", "a1"));
            assertEquals("ide", agent.next().getSenderId());
        }
    }

    @Test
    void ideRefusals() throws Exception {
        startWithIde();
        // Cases in order: no session id; version 17, below the server's; version 19, above it; a
        // refused token; session id s1 already taken; an unknown type; no type at all.
        assertAnswer(RequestAnswer.BAD_REQUEST_PARAMS,
                refusedIde("type=debugclient", "X-Debug-Version", "18", "Authorization", "app2"));
        // This request has no Authorization header, yet the version answer comes back, so the
        // version is checked before the token.
        assertAnswer(RequestAnswer.WRONG_IDE_PROTOCOL_SERVER_VERSION_BIGGER,
                refusedIde("type=debugclient", "X-Debug-SessionId", "s2", "X-Debug-Version", "17"));
        assertAnswer(RequestAnswer.WRONG_IDE_PROTOCOL_SERVER_VERSION_SMALLER,
                refusedIde("type=debugclient", "X-Debug-SessionId", "s2", "X-Debug-Version", "19"));
        assertAnswer(RequestAnswer.FORBIDDEN_BY_AUTHORISATION_SERVICE,
                refusedIde("type=debugclient", "X-Debug-SessionId", "s2", "X-Debug-Version", "18", "Authorization", "bad"));
        assertAnswer(RequestAnswer.SESSION_WITH_THIS_KEY_ALREADY_EXISTS,
                refusedIde("type=debugclient", "X-Debug-SessionId", "s1", "X-Debug-Version", "18", "Authorization", "app2"));
        assertAnswer(RequestAnswer.BAD_REQUEST_PARAMS, refusedIde("type=other",
                "X-Debug-SessionId", "s2", "X-Debug-Version", "18", "Authorization", "app2"));
        assertAnswer(RequestAnswer.BAD_REQUEST_PARAMS, refusedIde("format=json",
                "X-Debug-SessionId", "s2", "X-Debug-Version", "18", "Authorization", "app2"));
        assertEquals("s1", server.getSessionManager().getSessionId("app"));
    }

    @Test
    void answersInTheRequestedLanguage() throws Exception {
        start();
        HttpResponse<String> response = refusedIde("type=debugclient", "X-Debug-SessionId", "s1",
                "X-Debug-Version", "18", "Authorization", "bad", "Accept-Language", "en;q=0.5, ru");
        G5I18nActionTemplate.executeWithLocale(List.of(new Locale("ru")),
                () -> assertAnswer(RequestAnswer.FORBIDDEN_BY_AUTHORISATION_SERVICE, response));
        // Without Accept-Language, the answer matches the one built in the test thread's own
        // locales.
        assertAnswer(RequestAnswer.FORBIDDEN_BY_AUTHORISATION_SERVICE, refusedIde("type=debugclient",
                "X-Debug-SessionId", "s1", "X-Debug-Version", "18", "Authorization", "bad"));
    }

    @Test
    void secondIdeOfAnApplicationReplacesTheFirst() throws Exception {
        Client first = startWithIde();
        // The same token means the same application, so the new session s2 replaces s1.
        ide("s2", "app", "protobuf");
        // The first IDE is told its session closed, and s1 is no longer found.
        assertTrue(first.next().hasSessionClosed());
        assertSame(ISession.NO_SESSION, server.getSessionManager().getSession("s1"));
        assertEquals("s2", server.getSessionManager().getSessionId("app"));
    }

    @Test
    void applicationDebugSettings() throws Exception {
        // Settings function: "unknown" throws, "disabled" turns debugging off, and every other
        // application allows it. It is assigned before start, so the AfterEach closes this server.
        server = new DebugServer(appId -> {
            if (appId.equals("unknown")) {
                throw new ApplicationDoesNotExistException();
            }
            return !appId.equals("disabled");
        });
        start();
        assertAnswer(RequestAnswer.DEBUG_IS_DISABLED_IN_APPLICATION, refusedIde("type=debugclient",
                "X-Debug-SessionId", "s1", "X-Debug-Version", "18", "Authorization", "disabled"));
        assertAnswer(RequestAnswer.APPLICATION_DOES_NOT_EXIST, refusedIde("type=debugclient",
                "X-Debug-SessionId", "s1", "X-Debug-Version", "18", "Authorization", "unknown"));
        ide("s1", "app", "protobuf");
    }

    @Test
    void webAgentAttachesAndServesEverySenderIdItUsed() throws Exception {
        Client ide = startWithIde();
        Client agent = webAgent("&ver=18&sessionId=s1");
        // The answer arrives as JSON in a text frame over the opened WebSocket, not as an HTTP
        // status.
        assertEquals(answer(RequestAnswer.ALLOWED), agent.received.poll(5, TimeUnit.SECONDS));

        agent.send(attached("w1", "s1"));
        assertTrue(ide.next().hasDebugAgentAttached());
        // A sender id that never attached is still relayed, and the IDE can answer to it.
        agent.send(message("w1-target", ""));
        assertEquals("w1-target", ide.next().getSenderId());
        ide.send(message("ide", "w1-target"));
        assertEquals("w1-target", agent.next().getDestinationId());

        // Detached once: closing the connection afterwards is not reported again.
        agent.send(detached("w1"));
        assertEquals("w1", ide.next().getDebugAgentDetached().getAgentId());
        assertTrue(agent.next().hasSessionClosed());
        agent.webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        assertEquals(CLOSED, agent.received.poll(5, TimeUnit.SECONDS));
        // The next IDE message is w2's attach, not a second DebugAgentDetached for w1.
        webAgent("&ver=18&sessionId=s1").send(attached("w2", "s1"));
        assertEquals("w2", ide.next().getSenderId());
    }

    private static String answer(RequestAnswer answer) {
        return BadResponses.toJson(ResponseBuilder.build(answer));
    }

    @Test
    void webAgentRefusals() throws Exception {
        startWithIde();
        // A missing ver gets the server-version-bigger answer, a missing sessionId gets bad
        // parameters, and an unknown session gets not found; each refusal is followed by a close.
        for (String[] refusal : new String[][] {
                {"&sessionId=s1", RequestAnswer.WRONG_WEB_CLIENT_PROTOCOL_SERVER_VERSION_BIGGER.name()},
                {"&ver=18", RequestAnswer.BAD_REQUEST_PARAMS.name()},
                {"&ver=18&sessionId=other", RequestAnswer.SESSION_DOES_NOT_EXIST.name()}}) {
            Client agent = webAgent(refusal[0]);
            assertEquals(answer(RequestAnswer.valueOf(refusal[1])), agent.received.poll(5, TimeUnit.SECONDS));
            assertEquals(CLOSED, agent.received.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void webAgentWaitingByAppIdDoesNotHoldUpTheIde() throws Exception {
        start();
        // No session for app exists yet, so the agent waits on a selector thread.
        Client agent = webAgent("&ver=18&appId=app");
        Thread.sleep(300);
        // ide waits at most 5 seconds for its handshake, so this line fails if the waiting agent
        // held the IDE up.
        Client ide = ide("s1", "app", "protobuf");
        assertEquals(answer(RequestAnswer.ALLOWED), agent.received.poll(5, TimeUnit.SECONDS));
        agent.send(attached("w1", "s1"));
        assertTrue(ide.next().hasDebugAgentAttached());
    }

    @Test
    void javaAgentMustAttachFirstToAKnownSession() throws Exception {
        Client ide = startWithIde();
        try (JavaAgent agent = new JavaAgent("a1", "s1")) {
            assertEquals("s1", ide.next().getDebugAgentAttached().getSessionId());
        }
        // One agent attaches to an unknown session and the other sends an ordinary message first;
        // the server closes both without answering.
        try (JavaAgent unknown = new JavaAgent("a2", "other"); JavaAgent notAttached = new JavaAgent()) {
            notAttached.send(message("a3", ""));
            assertNull(unknown.next());
            assertNull(notAttached.next());
        }
    }

    @Test
    void relaysBetweenIdeAndAgents() throws Exception {
        Client ide = startWithIde();
        try (JavaAgent agent1 = new JavaAgent("a1", "s1")) {
            assertEquals("a1", ide.next().getSenderId());
            JavaAgent agent2 = new JavaAgent("a2", "s1");
            assertEquals("a2", ide.next().getSenderId());

            // The first message goes to a2 only, the second to every agent, so a2 gets both in
            // order and a1 gets only the broadcast.
            ide.send(message("ide", "a2"));
            ide.send(message("ide", ""));
            assertEquals("a2", agent2.next().getDestinationId());
            assertEquals("", agent2.next().getDestinationId());
            assertEquals("", agent1.next().getDestinationId());

            agent1.send(message("a1", ""));
            assertEquals("a1", ide.next().getSenderId());
            // Closing the socket without detaching is still reported to the IDE as a detach.
            agent1.close();
            assertEquals("a1", ide.next().getDebugAgentDetached().getAgentId());

            agent2.send(detached("a2"));
            assertEquals("a2", ide.next().getDebugAgentDetached().getAgentId());
            assertTrue(agent2.next().hasSessionClosed());

            try (JavaAgent agent3 = new JavaAgent("a3", "s1")) {
                assertEquals("a3", ide.next().getSenderId());
                // Closing the IDE's WebSocket ends the session and tells the remaining agent.
                ide.webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
                assertTrue(agent3.next().hasSessionClosed());
            }
        }
        // Nothing the test can wait on marks the session's removal, so the test pauses before
        // checking.
        Thread.sleep(200);
        assertSame(ISession.NO_SESSION, server.getSessionManager().getSession("s1"));
    }

    @Test
    void callersApi() throws Exception {
        Client ide = startWithIde();
        ISessionManager manager = server.getSessionManager();
        assertEquals("s1", server.getWaitingForSessionManager().waitForSession("app", 1, TimeUnit.SECONDS));
        assertNull(server.getWaitingForSessionManager().waitForSession("other", 50, TimeUnit.MILLISECONDS));
        assertSame(ISession.NO_SESSION, manager.getSession("other"));
        try (JavaAgent agent = new JavaAgent("a1", "s1")) {
            ide.next();
            // The caller side: find the session by application, then send to the IDE, to the agent
            // named as destination, and to all agents.
            ISession session = manager.getSession(manager.getSessionId("app"));
            session.sendToIDE(message("caller", ""));
            assertEquals("caller", ide.next().getSenderId());
            session.sendToTarget(message("caller", "a1"));
            session.sendToAllAgents(message("caller", ""));
            assertEquals("a1", agent.next().getDestinationId());
            assertEquals("", agent.next().getDestinationId());
        }
    }

    /** An IDE or web agent over the JDK's WebSocket client; text frames are kept as JSON. */
    private static final class Client implements WebSocket.Listener {
        /**
         * Holds JSON strings from text frames, parsed messages from binary frames, an IOException
         * for bytes that don't parse, and CLOSED.
         */
        private final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        private final StringBuilder text = new StringBuilder();
        private final ByteArrayOutputStream binary = new ByteArrayOutputStream();
        private final CompletableFuture<WebSocket> opening;
        private final boolean json;
        private WebSocket webSocket;

        Client(WebSocket.Builder builder, URI uri, boolean json) {
            this.json = json;
            opening = builder.buildAsync(uri, this);
        }

        void connected() throws Exception {
            webSocket = opening.get(5, TimeUnit.SECONDS);
        }

        void send(Protocol.Message message) throws Exception {
            if (webSocket == null) {
                connected();
            }
            if (json) {
                webSocket.sendText(JsonFormat.printer().print(message), true).join();
            } else {
                webSocket.sendBinary(ByteBuffer.wrap(message.toByteArray()), true).join();
            }
        }

        Protocol.Message next() throws Exception {
            Object frame = received.poll(5, TimeUnit.SECONDS);
            // CLOSED is also a String, so it skips parsing and fails the instance check below, as
            // do null from a timeout and a queued IOException.
            if (frame instanceof String && !CLOSED.equals(frame)) {
                Protocol.Message.Builder builder = Protocol.Message.newBuilder();
                JsonFormat.parser().merge((String) frame, builder);
                return builder.build();
            }
            assertInstanceOf(Protocol.Message.class, frame);
            return (Protocol.Message) frame;
        }

        @Override
        public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
            text.append(data);
            if (last) {
                received.add(text.toString());
                text.setLength(0);
            }
            // The JDK client delivers another message only after request is called; without it the
            // queue would stay empty after the first frame.
            socket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket socket, ByteBuffer data, boolean last) {
            // The bytes are copied out because the buffer may be reused once this method returns.
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            binary.writeBytes(bytes);
            if (last) {
                try {
                    received.add(Protocol.Message.parseFrom(binary.toByteArray()));
                } catch (IOException e) {
                    // Queued so that next fails at once instead of waiting out its timeout.
                    received.add(e);
                }
                binary.reset();
            }
            socket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket socket, int statusCode, String reason) {
            received.add(CLOSED);
            return null;
        }

        @Override
        public void onError(WebSocket socket, Throwable error) {
            received.add(CLOSED);
        }
    }

    /** A Java agent: protobuf messages with a varint32 length over a plain socket. */
    private final class JavaAgent implements AutoCloseable {
        private final Socket socket;

        JavaAgent() throws IOException {
            socket = new Socket("127.0.0.1", javaAgentPort);
            // Reads give up after 5 seconds with SocketTimeoutException instead of hanging.
            socket.setSoTimeout(5000);
        }

        JavaAgent(String agentId, String sessionId) throws IOException {
            this();
            send(attached(agentId, sessionId));
        }

        void send(Protocol.Message message) throws IOException {
            // Writes a varint32 length followed by the bytes, the framing that the Java agent port
            // decodes.
            message.writeDelimitedTo(socket.getOutputStream());
        }

        Protocol.Message next() throws IOException {
            return Protocol.Message.parseDelimitedFrom(socket.getInputStream());
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
