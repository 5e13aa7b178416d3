/**
 * Module descriptor for the debugger server, listing its protobuf, Netty, logging, JSON and
 * internal library dependencies.
 */
module com.e1c.g5rt.debugger.server {
    requires com.google.protobuf.util;
    requires com.google.protobuf;
    requires io.netty.transport;
    requires io.netty.handler;
    requires io.netty.common;
    requires io.netty.codec.http;
    requires org.slf4j;
    requires org.json;
    requires transitive com.e1c.annotations;
    requires com.e1c.g5i18n;
    requires com.e1c.g5rt.debugger.core;
    requires com.e1c.g5rt.utils.common; 
    
    // Only the API and spi packages are exported.
    exports com.e1c.g5rt.debugger.server;
    exports com.e1c.g5rt.debugger.server.spi;
}
