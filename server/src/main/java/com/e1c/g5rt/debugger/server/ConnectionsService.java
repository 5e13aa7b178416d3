package com.e1c.g5rt.debugger.server;

import com.e1c.g5rt.debugger.core.DebuggerException;
import com.e1c.g5rt.debugger.core.Protocol;
import com.e1c.g5rt.debugger.server.connection.common.JavaDebugAgentPipeline;
import com.e1c.g5rt.debugger.server.connection.web.PipelineSelector;
import com.e1c.g5rt.debugger.server.spi.IDebugClientAuthenticator;
import com.e1c.g5rt.debugger.server.spi.ISessionWaiter;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.net.BindException;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * Puts the server on the network: a web port for IDEs and web agents (HTTP upgraded to
 * WebSocket) and a port for Java agents (protobuf messages prefixed by their varint32 length).
 */
public final class ConnectionsService implements IConnectionsService {

    private static final Logger LOGGER = ServerLoggerFactory.getLogger();

    private static final int MAX_REQUEST_LENGTH = 65536;
    /**
     * PipelineSelector runs on these threads, not on the I/O threads, because a web agent that
     * asks by appId waits in it for its session. Each connection takes the next thread in turn, so
     * an IDE that connects meanwhile is not held up unless this many agents wait at once.
     */
    private static final int SELECTOR_THREADS = 64;

    private final ISessionManager sessionManager;
    private final ISessionWaiter sessionWaiter;
    private final IDebugClientAuthenticator authenticator;
    private final String host;
    private final int webPort;
    private final int javaAgentPort;
    /**
     * Both listening channels and every connection, so that stop closes them all.
     */
    private final ChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private EventExecutorGroup selectorGroup;

    public ConnectionsService(ISessionManager sessionManager, ISessionWaiter sessionWaiter,
            IDebugClientAuthenticator authenticator, String host, int webPort, int javaAgentPort) {
        this.sessionManager = sessionManager;
        this.sessionWaiter = sessionWaiter;
        this.authenticator = authenticator;
        this.host = host;
        this.webPort = webPort;
        this.javaAgentPort = javaAgentPort;
    }

    @Override
    public void start() throws DebuggerException {
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup();
        selectorGroup = new DefaultEventExecutorGroup(SELECTOR_THREADS);
        PipelineSelector selector = new PipelineSelector(sessionManager, authenticator, sessionWaiter);

        bind(webPort, channel -> channel.pipeline()
                .addLast(new HttpServerCodec(), new HttpObjectAggregator(MAX_REQUEST_LENGTH))
                .addLast(selectorGroup, selector)
                .addLast(new WebSocketServerProtocolHandler("")));
        bind(javaAgentPort, channel -> channel.pipeline().addLast(
                new ProtobufVarint32FrameDecoder(),
                new ProtobufDecoder(Protocol.Message.getDefaultInstance()),
                new ProtobufVarint32LengthFieldPrepender(),
                new ProtobufEncoder(),
                new JavaDebugAgentPipeline(sessionManager)));
        LOGGER.info("Listening on {}: web port {}, Java agent port {}.", host, webPort, javaAgentPort);
    }

    private void bind(int port, Consumer<SocketChannel> setUpPipeline) throws DebuggerException {
        ChannelHandler initializer = new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel channel) {
                channels.add(channel);
                setUpPipeline.accept(channel);
            }
        };
        try {
            channels.add(new ServerBootstrap().group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(initializer)
                    .bind(host, port).sync().channel());
        } catch (Exception e) {
            // Whatever is already bound is closed, so a failed start leaves nothing listening.
            stop();
            if (e instanceof BindException) {
                throw new AddressAlreadyInUseException(
                        "Address " + host + ":" + port + " is already in use.", (BindException) e);
            }
            throw new DebuggerException(e);
        }
    }

    @Override
    public void stop() {
        // Connections close through their pipelines, after the writes already queued such as
        // SessionClosed, and a WebSocket connection gets a close frame first.
        channels.close().awaitUninterruptibly();
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
        selectorGroup.shutdownGracefully();
        LOGGER.info("Connections closed.");
    }
}
