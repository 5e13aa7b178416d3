/**
 * Example start of the debug server.
 */
module com.e1c.g5rt.debugger.example {
    requires com.e1c.g5rt.debugger.server;
}
