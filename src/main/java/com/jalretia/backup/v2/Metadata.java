/*
 * Defines the metadata of one backed-up entity: its id, a list of dated states queried through a
 * DateSelector, a sequence number and a collection of failed item ids.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.UnableToFindStateInDateError;

import java.util.Collection;
import java.util.List;

public interface Metadata
{
  static final String SEQUENCE = "sequence";
  static final String FAILED_ITEMS = "failedItems";

  public boolean hasStateOn(DateSelector dateSelector);
  /**
   * Throws when the selector finds no matching state.
   */
  public List<MetadataState> get(DateSelector dateSelector) throws UnableToFindStateInDateError;

  public List<MetadataState> getStates();

  public void setSequence(int sequence);
  public int getSequence();
  public void setFailedItems(Collection<Integer> failedItems);
  public Collection<Integer> getFailedItems();

  public Container cloneLastState();

  String getId();

  Metadata clone();
}
