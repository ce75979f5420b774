/*
 * Coherency-check error for an item whose metadata has no states, recording the item name as the
 * "id" detail.
 */
package com.jalretia.op.backup;

import com.jalretia.lib.Error.CoherencyCheckException;
import com.jalretia.lib.Error.ErrorCode;

public class MetadataHasNoStatesException extends CoherencyCheckException
{
  private final Object mEntry;

  /**
   * Equality and hash use only the item name, so two instances for the same item are equal
   * whatever their message or stack.
   */
  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    MetadataHasNoStatesException that = (MetadataHasNoStatesException) o;

    if (mEntry != null ? !mEntry.equals(that.mEntry) : that.mEntry != null) return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    return mEntry != null ? mEntry.hashCode() : 0;
  }

  public MetadataHasNoStatesException(String itemName)
  {
    super( ErrorCode.METADATA_HAS_NO_STATE );
    this.setDetail( "id", itemName );
    mEntry = itemName;
  }
}
