package com.e1c.g5rt.debugger.example;

import com.e1c.g5rt.debugger.server.ConnectionsService;
import com.e1c.g5rt.debugger.server.DebugServer;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the debug server on the host and ports given as arguments and keeps it running until
 * standard input closes or the process is interrupted.
 *
 * <p>Arguments: {@code host webPort javaAgentPort token=applicationId...}; an IDE is allowed only
 * with one of these tokens, and debugs its application.
 */
public final class DebugServerExample {

    public static void main(String[] args) throws Exception {
        Map<String, String> applicationIds = new HashMap<>();
        for (int i = 3; i < args.length; i++) {
            String[] tokenAndApplicationId = args[i].split("=", 2);
            applicationIds.put(tokenAndApplicationId[0], tokenAndApplicationId[1]);
        }

        try (DebugServer debugServer = new DebugServer()) {
            debugServer.runWith(new ConnectionsService(debugServer.getSessionManager(),
                    debugServer.getWaitingForSessionManager(),
                    applicationIds::get,
                    args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2])));
            Runtime.getRuntime().addShutdownHook(new Thread(debugServer::close));
            while (System.in.read() != -1) {
                // runs until standard input closes
            }
        }
    }

    private DebugServerExample() {
    }
}
