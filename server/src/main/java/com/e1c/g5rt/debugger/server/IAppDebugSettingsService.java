package com.e1c.g5rt.debugger.server;

/**
 * Interface to get the information about debug settings by application id.
 */
public interface IAppDebugSettingsService {

    /**
     * Method returns {@code true} if debug is enabled in application.
     * @param appId is a unique application id.
     * @return true if debug is enable in application, and false otherwise.
     * @throws ApplicationDoesNotExistException is thrown if application does not exist.
     */
    boolean isDebugEnabled(String appId) throws ApplicationDoesNotExistException;
}
