/*
 * Sync item data that hands itself to an interpreter with a result type T, and exposes its body
 * either as structured body data or as plain text, each possibly absent.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyData;
import com.jalretia.mobile.v2.engine.actions.factories.ActionFactoryWithSyncState;

public interface ApplicationData
{
    <T> T interpret(ApplicationDataInterpreter<T> interpreter, ActionFactoryWithSyncState aActionFactory);

    Optional<BodyData> getBodyBase();
    Optional<String> getBody();
}
