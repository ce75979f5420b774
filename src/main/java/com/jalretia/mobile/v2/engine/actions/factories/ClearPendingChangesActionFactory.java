/*
 * Factory contract that builds a ClearPendingChangesAction for one folder, given by its ItemId,
 * inside a request Context.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.ClearPendingChangesAction;

public interface ClearPendingChangesActionFactory
{
  ClearPendingChangesAction create(Context context, ItemId folderId);
}
