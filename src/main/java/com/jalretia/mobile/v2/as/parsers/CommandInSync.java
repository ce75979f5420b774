/*
 * A command inside a sync request that reports whether it updates the sync key and passes itself
 * to an interpreter.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.jalretia.mobile.v2.engine.actions.factories.ActionFactoryWithSyncState;

public interface CommandInSync
{
    boolean updateSyncKey();
    void interpret(CommandInSyncInterpreter interpreter, ActionFactoryWithSyncState actionFactory);
}
