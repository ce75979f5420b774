/*
 * Normalises a list of metadata states in place. It sorts the list, removes states that equal the
 * one before them after stripping, and for items drops redundant deleted states. It then sets each
 * state's end_date to the next state's start and clears end_date on the last state. The
 * entry-point overloads reset the fixed flag and reach the list version through the Metadata
 * overload.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.backup.v2.BackupAccount;
import com.jalretia.backup.v2.BackupItem;
import com.jalretia.backup.v2.Metadata;
import com.jalretia.backup.v2.MetadataState;
import com.jalretia.backup.v2.MetadataStateImpl;
import com.jalretia.lib.Container;
import com.jalretia.lib.ZEUtils;

import java.util.Collections;
import java.util.List;

public class MetadataStatesCleaner {

  /**
   * Only the BackupAccount and BackupItem overloads reset this flag, so calling the Metadata or
   * List overloads directly also reports true for changes made by an earlier call.
   */
  private boolean mFixed;

  public MetadataStatesCleaner() {
    mFixed = false;
  }

  public boolean fix(BackupAccount account) {
    return fix(account, false);
  }

  public boolean fix(BackupAccount account, boolean lastAlreadyRemoved) {
    mFixed = false;
    return fix(account.getMetadata(), lastAlreadyRemoved, Type.Account);
  }

  public boolean fix(BackupItem item) {
    return fix(item, false);
  }

  public boolean fix(BackupItem item, boolean lastAlreadyRemoved) {
    mFixed = false;
    return fix(item.getMetadata(), lastAlreadyRemoved, Type.Item);
  }

  public boolean fix(Metadata metadata, boolean lastAlreadyRemoved, Type type) {
    final List<MetadataState> metadataStates = metadata.getStates();
    return fix(metadataStates, lastAlreadyRemoved, type);
  }

  public boolean fix(
      List<MetadataState> metadataStates, boolean lastAlreadyRemoved,
      Type type
  ) {
    // Sorts the list it is given in place using the natural order of MetadataState, so callers see
    // the reordered list.
    Collections.sort(metadataStates);
    MetadataState previousMetadataState = null;

    for (int i = 0; i < metadataStates.size(); i++) {
      MetadataState metadataState = metadataStates.get(i);
      Container container = metadataState.getContainer();
      // States equal to the previous kept one after ZEUtils stripping are removed, and i is
      // stepped back so the element that moves into this index is checked next.
      if (previousMetadataState != null && ZEUtils.getStrippedMetadataForComparison(metadataState)
                                                  .equals(
                                                      ZEUtils.getStrippedMetadataForComparison(
                                                          previousMetadataState))) {
        mFixed = true;
        metadataStates.remove(i);
        i--;
      } else {
        // Only a deleted state that has a successor reaches the item rules. If the next state is
        // also deleted and has "type", the current state is dropped. If the next state lacks
        // "type", the next state is dropped instead.
        if (i + 1 < metadataStates.size() && metadataState.isDeleted()) {
          MetadataState nextMetadataState = metadataStates.get(i + 1);
          if (Type.Item.equals(type)) {
            if (metadataState.isDeleted()
                && nextMetadataState.isDeleted() &&
                nextMetadataState.getContainer().has("type")) {
              mFixed = true;
              metadataStates.remove(i);
              i--;
              continue;
            } else if (nextMetadataState.isDeleted() &&
                       !nextMetadataState.getContainer().has("type")) {
              mFixed = true;
              metadataStates.remove(i + 1);
            }
          }
        }

        // Runs for every kept state after the first, so any list with two or more distinct states
        // reports fixed. For example, with starts 10 and 20, the first state gets end_date 20.
        if (previousMetadataState != null) {
          mFixed = true;
          Container previousContainer = previousMetadataState.getContainer();
          previousContainer.putLong("end_date", metadataState.getStart());
          metadataStates.set(i - 1, new MetadataStateImpl(previousContainer));
        }
        // The size is read after any removal above. The last state loses its end_date, and if
        // lastAlreadyRemoved is true it is marked deleted. It only changes when it had an
        // end_date.
        if (i + 1 == metadataStates.size() && container.has("end_date")) {
          mFixed = true;
          container.getPrivateMap().remove("end_date");
          if (lastAlreadyRemoved) {
            container.putBoolean("deleted", true);
          }
          metadataStates.set(i, new MetadataStateImpl(container));
        }
        previousMetadataState = metadataState;
      }

    }
    return mFixed;
  }

  @VisibleForTesting
  public enum Type {
    Account,
    Item
  }
}
