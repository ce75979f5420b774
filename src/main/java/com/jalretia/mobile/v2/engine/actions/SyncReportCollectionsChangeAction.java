/*
 * Report action for a pending sync. execute logs that changes were found and then runs the wrapped
 * sync action with the same writer and encoder.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.engine.ItemId;

import java.util.ArrayList;
import java.util.List;

public class SyncReportCollectionsChangeAction implements ReportCollectionChangesAction
{
  final private Action mSyncAction;
  private       List<ItemId> mChangedFolderList;

  public SyncReportCollectionsChangeAction(Action syncAction)
  {
    mSyncAction = syncAction;
    mChangedFolderList = new ArrayList<ItemId>();
  }

  @Override
  public void changesToReport(List<ItemId> changedFolderList)
  {
    // Keeps the caller's list reference rather than a copy. The constructor starts it as an empty
    // list.
    mChangedFolderList = changedFolderList;
  }

  @Override
  public void execute(AsWriter doc, Encoder encoder) throws Exception
  {
    ZELog.mobile.info("Changes found for pending Sync.");
    mSyncAction.execute(doc, encoder);
  }

  @Override
  public String toString()
  {
    return "SyncReportCollectionsChange {\n  " + mSyncAction.toString() + "\n}";
  }
}
