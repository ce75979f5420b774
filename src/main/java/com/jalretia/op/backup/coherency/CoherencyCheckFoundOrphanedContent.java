/*
 * Error for a stored digest file that no metadata references, carrying the file's path and name.
 * Equality and hash combine the inherited ones with both fields, so two reports for the same file,
 * where the inherited equality also agrees, take one slot in the receiver's LinkedHashSet.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.lib.Error.CoherencyCheckException;
import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.vfs.AbsolutePath;

public class CoherencyCheckFoundOrphanedContent extends CoherencyCheckException
{
  private final AbsolutePath mDigestPath;
  private final String       mDigest;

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
    if( !super.equals( o ) )
    {
      return false;
    }

    CoherencyCheckFoundOrphanedContent that = (CoherencyCheckFoundOrphanedContent) o;

    // A null-safe comparison: two null paths count as equal.
    if( mDigestPath != null ? !mDigestPath.equals( that.mDigestPath ) : that.mDigestPath != null )
    {
      return false;
    }
    if( mDigest != null ? !mDigest.equals( that.mDigest ) : that.mDigest != null )
    {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode()
  {
    int result = super.hashCode();
    result = 31 * result + ( mDigestPath != null ? mDigestPath.hashCode() : 0 );
    result = 31 * result + ( mDigest != null ? mDigest.hashCode() : 0 );
    return result;
  }

  public AbsolutePath getDigestPath()
  {
    return mDigestPath;
  }

  public String getDigest()
  {
    return mDigest;
  }

  public CoherencyCheckFoundOrphanedContent( AbsolutePath digestPath, String digest )
  {
    super( ErrorCode.ORPHANED_DIGEST );
    // Only the path goes into the "digest" detail; mDigest keeps the bare file name, which may
    // still end in ".tmp".
    this.setDetail( "digest", digestPath.toString() );
    mDigestPath = digestPath;
    mDigest = digest;
  }
}
