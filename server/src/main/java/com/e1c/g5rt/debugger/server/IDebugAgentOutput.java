package com.e1c.g5rt.debugger.server;

import java.util.Set;

/**
 * Channel of a debug agent. It adds the agent id and the target ids the agent serves.
 */
public interface IDebugAgentOutput extends IChannelOutput {

    /**
     * Returns debug agent targets ids.
     *
     * @return agent's target ids.
     */
    Set<String> getDestinationIds();

    /**
     * Returns debug agent's unique id within application.
     *
     * @return agent's id.
     */
    String getAgentId();
}
