package com.e1c.g5rt.debugger.server;

/**
 * Channel of an IDE. It carries the application being debugged and the IDE token.
 */
public interface IIdeOutput extends IChannelOutput {

    /**
     *
     * @return id of application for debugging.
     */
    String getApplicationId();
    /**
     * @return IDE-generated debug token
     */
    String getToken();
}
