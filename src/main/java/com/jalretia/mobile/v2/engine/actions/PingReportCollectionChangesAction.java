/*
 * Reports the folders that changed while a ping was pending. A caller hands the changed folders to
 * changesToReport, then execute logs their ids and encodes a ping start followed by a Changes
 * status listing each folder id as a string. Before changesToReport is called the list is empty,
 * so the status then lists no folders.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.PingStartEvent;
import com.jalretia.mobile.v2.as.events.PingStatusEvent;
import com.jalretia.mobile.v2.engine.ItemId;

import java.util.ArrayList;
import java.util.List;

public class PingReportCollectionChangesAction implements ReportCollectionChangesAction {

  private List<ItemId> mChangedFolderList;

  public PingReportCollectionChangesAction() {
    mChangedFolderList = new ArrayList<>();
  }

  @Override
  public void changesToReport(List<ItemId> changedFolderList) {
    // Keeps the caller's list itself, not a copy, so changes the caller makes before execute are
    // reported.
    mChangedFolderList = changedFolderList;
  }

  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception {
    logChanges();
    new PingStartEvent().encode(writer, encoder);
    List<String> folderIdList = new ArrayList<>(mChangedFolderList.size());
    for (ItemId folderId : mChangedFolderList) {
      folderIdList.add(folderId.toString());
    }
    new PingStatusEvent(folderIdList, PingStatusEvent.StatusType.Changes).encode(writer, encoder);
  }

  /**
   * Builds one comma-separated line from each id's getItemId() value with no trailing comma; an
   * empty list logs only the prefix.
   */
  private void logChanges() {
    boolean        first    = true;
    StringBuilder stringBuilder = new StringBuilder("Changes found for pending Ping on folders: ");
    for (ItemId folderInfo : mChangedFolderList) {
      if (!first) stringBuilder.append(",");
      stringBuilder.append(folderInfo.getItemId());
      first = false;
    }
    ZELog.mobile.info(stringBuilder.toString());
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName();
  }
}
