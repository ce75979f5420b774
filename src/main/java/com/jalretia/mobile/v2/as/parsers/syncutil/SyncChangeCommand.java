/*
 * Represents a change command in a sync request: the server id of the item to change and its new
 * application data. interpret dispatches to the interpreter's change overload with the action
 * factory, and updateSyncKey returns true.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.jalretia.mobile.v2.as.parsers.ApplicationData;
import com.jalretia.mobile.v2.as.parsers.CommandInSync;
import com.jalretia.mobile.v2.as.parsers.CommandInSyncInterpreter;
import com.jalretia.mobile.v2.engine.actions.factories.ActionFactoryWithSyncState;

public class SyncChangeCommand implements CommandInSync {

    /**
     * Unlike SyncAddCommand's client id, the server id is a plain string with no Optional wrapper,
     * so a null passed in comes back from getServerId as null.
     */
    private final String mServerId;
    private final ApplicationData mApplicationData;

    @Override
    public void interpret(
            final CommandInSyncInterpreter interpreter,
            final ActionFactoryWithSyncState actionFactory)
    {
        interpreter.interpret(this, actionFactory);
    }


    @Override
    public boolean updateSyncKey() {
        return true;
    }

    public SyncChangeCommand(
            String serverId,
            ApplicationData applicationData
    ) {
        mServerId = serverId;
        mApplicationData = applicationData;
    }

    public String getServerId() {
        return mServerId;
    }

    public ApplicationData getApplicationData() {
        return mApplicationData;
    }
}
