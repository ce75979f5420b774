/*
 * Receives sync commands through one overload each for add, delete, fetch and change; every
 * overload returns nothing and takes an action factory alongside the command.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.jalretia.mobile.v2.as.parsers.syncutil.SyncAddCommand;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncChangeCommand;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncDeleteCommand;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncFetchCommand;
import com.jalretia.mobile.v2.engine.actions.factories.ActionFactoryWithSyncState;

public interface CommandInSyncInterpreter
{
    void interpret(SyncAddCommand aCommandData, ActionFactoryWithSyncState aActionFactory);
    void interpret(SyncDeleteCommand aCommandData, ActionFactoryWithSyncState aActionFactory);
    void interpret(SyncFetchCommand aCommandData, ActionFactoryWithSyncState aActionFactory);
    void interpret(SyncChangeCommand aCommandData, ActionFactoryWithSyncState aActionFactory);
}
