/*
 * Creates a CheckFolderHierarchyAction from a mailbox, the device's folder ids as strings, a
 * read-only sync state and the action to use on success. Every parameter is marked @Assisted, so
 * the caller supplies all four.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.google.inject.assistedinject.Assisted;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.engine.actions.CheckFolderHierarchyAction;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadable;

import java.util.List;

import org.openzal.zal.Mailbox;

public interface CheckFolderHierarchyActionFactory
{
  CheckFolderHierarchyAction create(
      @Assisted Mailbox mailbox,
      @Assisted List<String> deviceFolders,
      @Assisted SyncStateReadable readable,
      @Assisted Action successAction);
}
