/*
 * Provides a shared settings service that reports debugging as enabled for every application id;
 * SessionManager's no-argument constructor uses it.
 */
package com.e1c.g5rt.debugger.server.internal;

import com.e1c.g5rt.debugger.server.IAppDebugSettingsService;

final class DefaultAppDebugSettingsService implements IAppDebugSettingsService {

    static final DefaultAppDebugSettingsService INSTANCE = new DefaultAppDebugSettingsService();

    private DefaultAppDebugSettingsService() {
    }

    @Override
    public boolean isDebugEnabled(final String applicationId) {

        return true;
    }
}
