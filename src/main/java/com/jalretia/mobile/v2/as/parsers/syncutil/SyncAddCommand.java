/*
 * Represents an add command inside a sync request, carrying a client-side id, the item's parsed
 * application data and its item type. interpret passes this object to the
 * CommandInSyncInterpreter's add overload along with the action factory.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.jalretia.mobile.v2.as.ItemType;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.parsers.ApplicationData;
import com.jalretia.mobile.v2.as.parsers.CommandInSync;
import com.jalretia.mobile.v2.as.parsers.CommandInSyncInterpreter;
import com.jalretia.mobile.v2.engine.actions.factories.ActionFactoryWithSyncState;

public class SyncAddCommand implements CommandInSync{

    private final Optional<String> mClientId;
    private final ApplicationData mApplicationData;
    private final ItemType mItemType;

    @Override
    public void interpret(
            final CommandInSyncInterpreter interpreter,
            final ActionFactoryWithSyncState actionFactory
    )
    {
        interpreter.interpret(this, actionFactory);
    }

    /**
     * Returns the constant true, as SyncChangeCommand's updateSyncKey also does.
     */
    @Override
    public boolean updateSyncKey() {
        return true;
    }

    public SyncAddCommand(
            String clientId,
            ApplicationData applicationData,
            ItemType itemType
    ) {
        // Only the client id is wrapped, around whatever string is passed, null included; the
        // application data and item type are stored as given.
        mClientId = new Optional<>(clientId);
        mApplicationData = applicationData;
        mItemType = itemType;
    }

    public Optional<String> getClientId() {
        return mClientId;
    }

    public ApplicationData getApplicationData() {
        return mApplicationData;
    }

    public ItemType getItemType() {
        return mItemType;
    }
}
