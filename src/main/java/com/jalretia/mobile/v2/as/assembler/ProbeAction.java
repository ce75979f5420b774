/*
 * Chooses between two prepared action lists when run. The change list runs if any command in the
 * collection asks for a sync key update, or if changes were requested and the probe reports some;
 * otherwise the no-change list runs. If the change list throws, an action from
 * createWriteSyncStateAction runs with the same writer and encoder, and then the exception is
 * rethrown.
 */
package com.jalretia.mobile.v2.as.assembler;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.parsers.CommandInSync;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncCollection;
import com.jalretia.mobile.v2.engine.actions.ActionAggregator;
import com.jalretia.mobile.v2.engine.actions.factories.ActionFactoryWithSyncState;

public class ProbeAction implements Action
{
  private final SyncCollection mCollection;
  private final ChangesProbe   mChangesProbe;
  private final ActionAggregator mChangeActionList;
  private final ActionAggregator mNoChangeActionList;
  private final boolean          mChangesRequested;
  private final ActionFactoryWithSyncState mSyncActionFactory;

  public ProbeAction(
      SyncCollection collection,
      ChangesProbe changesProbe,
      ActionAggregator changeActionList,
      ActionAggregator noChangeActionList,
      boolean changesRequested,
      ActionFactoryWithSyncState syncActionFactory)
  {
    mCollection = collection;
    mChangesProbe = changesProbe;
    mChangeActionList = changeActionList;
    mNoChangeActionList = noChangeActionList;
    mChangesRequested = changesRequested;
    mSyncActionFactory = syncActionFactory;
  }

  @Override
  public void execute(AsWriter writer,Encoder anEncoder) throws Exception
  {
    if( isUpdateSyncKeyRequested() ) {
      try
      {
        mChangeActionList.execute(writer, anEncoder);
      }
      catch (Exception e)
      {
        // Runs before the rethrow so a sync-state write follows whatever the change list had
        // already done; if this write throws too, its exception replaces the original one.
        mSyncActionFactory.createWriteSyncStateAction().execute(writer, anEncoder);
        throw e;
      }
    }
    else
    {
      mNoChangeActionList.execute(writer, anEncoder);
    }
  }

  /**
   * Indents nested descriptions by turning each newline into a newline plus two spaces, so
   * multi-line child output lines up under its label.
   */
  public String toString()
  {
    String asString = "ProbeAction  {\n";
    asString += "  ChangeActionList: " + mChangeActionList.toString().replaceAll("\n", "\n  ") + "\n";
    asString += "  NoChangeActionList: " + mNoChangeActionList.toString().replaceAll("\n", "\n  ") + "\n";
    asString += "}";
    return asString;
  }

  private boolean
  isUpdateSyncKeyRequested()
  {
    boolean updateSyncKeyRequested = false;
    // One command asking for a sync key update is enough to stop the loop; an empty command list
    // leaves the decision to the probe.
    for( CommandInSync commandInSync : mCollection.getCommands() )
    {
      if( commandInSync.updateSyncKey() ){
        updateSyncKeyRequested = true;
        break;
      }
    }

    // The && short-circuits: with changesRequested false the result is false and hasChanges is
    // never called, so the probe does work only when changes were asked for.
    return updateSyncKeyRequested || (mChangesRequested && mChangesProbe.hasChanges());
  }
}
