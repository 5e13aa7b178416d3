package com.e1c.g5rt.debugger.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.debugger.core.DebugIsDisabledInApplicationException;
import com.e1c.g5rt.debugger.core.DebuggerException;
import com.e1c.g5rt.debugger.core.Protocol;
import com.e1c.g5rt.debugger.core.SessionAlreadyExistsException;
import com.e1c.g5rt.debugger.server.connection.common.JavaDebugAgentPipeline;
import com.e1c.g5rt.debugger.server.internal.channelReaders.IDEChannelContext;
import com.e1c.g5rt.debugger.server.internal.channelReaders.IDEDebugClientMessageHandler;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Session rules through the session manager and the channel handlers that DebugServer's
 * connections join, with in-memory channels in place of the network.
 */
class SessionRulesTest {

    private final DebugServer server = new DebugServer(appId -> {
        if (appId.equals("unknown")) {
            throw new ApplicationDoesNotExistException();
        }
        return !appId.equals("disabled");
    });
    private final ISessionManager manager = server.getSessionManager();

    private EmbeddedChannel ide(String sessionId, String appId) throws DebuggerException {
        EmbeddedChannel channel = new EmbeddedChannel();
        ISession session = manager.registerSession(new IDEChannelContext(channel, sessionId, appId, "token"));
        channel.pipeline().addLast(new IDEDebugClientMessageHandler(session));
        return channel;
    }

    private EmbeddedChannel javaAgent(String agentId, String sessionId) {
        EmbeddedChannel channel = new EmbeddedChannel(new JavaDebugAgentPipeline(manager));
        channel.writeInbound(Protocol.Message.newBuilder().setSenderId(agentId)
                .setDebugAgentAttached(Protocol.DebugAgentAttached.newBuilder().setSessionId(sessionId)).build());
        return channel;
    }

    private static Protocol.Message message(String senderId, String destinationId) {
        return Protocol.Message.newBuilder().setSenderId(senderId).setDestinationId(destinationId).build();
    }

    @Test
    void secondSessionOfAnApplicationReplacesTheFirst() throws DebuggerException {
        EmbeddedChannel first = ide("s1", "app");
        ide("s2", "app");

        Protocol.Message closed = first.readOutbound();
        assertTrue(closed.hasSessionClosed());
        assertSame(ISession.NO_SESSION, manager.getSession("s1"));
        assertTrue(manager.getSession("s2").isActive());
        assertEquals("s2", manager.getSessionId("app"));
    }

    @Test
    void refusals() throws DebuggerException {
        ide("s1", "app");
        assertThrows(SessionAlreadyExistsException.class, () -> ide("s1", "other"));
        assertThrows(DebugIsDisabledInApplicationException.class, () -> ide("s2", "disabled"));
        assertThrows(ApplicationDoesNotExistException.class, () -> ide("s3", "unknown"));
        assertNull(manager.getSessionId("other"));
        assertTrue(new DebugServer().getSessionManager().registerSession(
                new IDEChannelContext(new EmbeddedChannel(), "s4", "disabled", "token")).isActive());
    }

    @Test
    void relaysBetweenIdeAndAgents() throws DebuggerException {
        EmbeddedChannel ide = ide("s1", "app");
        EmbeddedChannel agent1 = javaAgent("a1", "s1");
        EmbeddedChannel agent2 = javaAgent("a2", "s1");
        assertEquals("a1", ((Protocol.Message) ide.readOutbound()).getSenderId());
        assertEquals("a2", ((Protocol.Message) ide.readOutbound()).getSenderId());

        ide.writeInbound(message("ide", "a2"));
        assertNull(agent1.readOutbound());
        assertEquals("a2", ((Protocol.Message) agent2.readOutbound()).getDestinationId());

        ide.writeInbound(message("ide", ""));
        assertEquals("ide", ((Protocol.Message) agent1.readOutbound()).getSenderId());
        assertEquals("ide", ((Protocol.Message) agent2.readOutbound()).getSenderId());

        agent1.writeInbound(message("a1", ""));
        assertEquals("a1", ((Protocol.Message) ide.readOutbound()).getSenderId());

        agent1.close();
        assertEquals("a1", ((Protocol.Message) ide.readOutbound()).getDebugAgentDetached().getAgentId());

        ide.close();
        assertTrue(((Protocol.Message) agent2.readOutbound()).hasSessionClosed());
        assertSame(ISession.NO_SESSION, manager.getSession("s1"));
    }

    @Test
    void javaAgentOfUnknownSessionIsDisconnected() {
        assertFalse(javaAgent("a1", "missing").isActive());
        EmbeddedChannel notAttached = new EmbeddedChannel(new JavaDebugAgentPipeline(manager));
        notAttached.writeInbound(message("a1", ""));
        assertFalse(notAttached.isActive());
    }

    @Test
    void waitsForTheSessionOfAnApplication() throws Exception {
        CompletableFuture<String> waiting = CompletableFuture.supplyAsync(
                () -> server.getWaitingForSessionManager().waitForSession("app", 10, TimeUnit.SECONDS));
        Thread.sleep(100);
        ide("s1", "app");
        assertEquals("s1", waiting.get(5, TimeUnit.SECONDS));
        assertNull(server.getWaitingForSessionManager().waitForSession("other", 50, TimeUnit.MILLISECONDS));
    }
}
