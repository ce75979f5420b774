/*
 * Declares the factory for a WatchCollectionsChangesAction. It is given the request context, an
 * account time, the item ids involved, the action that reports collection changes and a separate
 * abort action.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.ReportCollectionChangesAction;
import com.jalretia.mobile.v2.engine.actions.WatchCollectionsChangesAction;

import java.util.List;

public interface WatchCollectionsChangesActionFactory
{
  public WatchCollectionsChangesAction create(
    Context context,
    long accountTime,
    List<ItemId> itemIds,
    ReportCollectionChangesAction reportCollectionChangesAction,
    Action abortAction
  );
}
