/*
 * Unchecked exception naming an item left undeleted in a deleted account. Equality and hash depend
 * only on the item id, so set-based collections hold one per item; it does not extend
 * CoherencyCheckException, so the coherency handler's catches don't match it.
 */
package com.jalretia.op.backup.coherency;

import org.openzal.zal.ZimbraItemId;

public class CoherencyCheckFoundUndeletedItemInDeletedAccount extends RuntimeException
{
  private final ZimbraItemId mItemId;

  @Override
  public boolean equals( Object o )
  {
    if( this == o )
    {
      return true;
    }
    if( o == null || getClass() != o.getClass() )
    {
      return false;
    }

    CoherencyCheckFoundUndeletedItemInDeletedAccount that = (CoherencyCheckFoundUndeletedItemInDeletedAccount) o;

    if( mItemId != null ? !mItemId.equals( that.mItemId ) : that.mItemId != null )
    {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode()
  {
    return mItemId != null ? mItemId.hashCode() : 0;
  }

  public CoherencyCheckFoundUndeletedItemInDeletedAccount( ZimbraItemId itemId )
  {
    // itemId must be non-null, because the message calls its getters.
    super( "Found undeleted item " + itemId.getItemId() + " in account " + itemId.getAccountId().toString() );
    mItemId = itemId;
  }
}
