/**
 * The debugger's core: the debug protocol, the answers to connecting clients and the Netty codecs
 * of the protocol.
 */
module com.e1c.g5rt.debugger.core {
    requires transitive com.google.protobuf;
    requires com.google.protobuf.util;
    requires transitive io.netty.buffer;
    requires transitive io.netty.codec;
    requires transitive io.netty.codec.http;
    requires transitive io.netty.transport;
    requires org.json;
    requires com.e1c.g5i18n;

    exports com.e1c.g5rt.debugger.core;
    exports com.e1c.g5rt.debugger.core.netty;
}
