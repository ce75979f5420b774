/*
 * Represents a fetch command for one server id, produced by the commands parser and handled by
 * double dispatch through the interpreter.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.parsers.CommandInSync;
import com.jalretia.mobile.v2.as.parsers.CommandInSyncInterpreter;
import com.jalretia.mobile.v2.engine.actions.factories.ActionFactoryWithSyncState;

public class SyncFetchCommand implements CommandInSync {
    private Optional<String> mServerId;

    @Override
    public void interpret(CommandInSyncInterpreter interpreter, ActionFactoryWithSyncState actionFactory) {
        // Passing this selects the interpreter's overload for SyncFetchCommand.
        interpreter.interpret(this, actionFactory);
    }

    @Override
    public boolean updateSyncKey() {
        return false;
    }

    public SyncFetchCommand(String serverId){
        mServerId = new Optional<>(serverId);
    }

    public Optional<String> getServerId() {
        return mServerId;
    }
}
