/*
 * Wraps a Container as a MetadataState, reading the start and end dates from it at construction.
 * Digest edits and end date removal change the same container in place. replaceDigest keeps the
 * top-level digest key and the digest inside the encoded metadata string in step.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Container;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.Utils;
import org.openzal.zal.lib.ActualClock;

public class MetadataStateImpl implements MetadataState
{



  private final StateDate mStart;
  private StateDate mEnd;
  private final Container mContainer;


  public MetadataStateImpl(@NotNull Container container)
  {
    // A missing start date is set to the current time and written back into the caller's
    // container, so it stays with the container.
    if(container.has(START_DATE))
    {
      mStart = new OnTimeStateDate(container.getLong(START_DATE));
    }
    else
    {
      mStart = new OnTimeStateDate(System.currentTimeMillis());
      container.putLong(START_DATE, mStart.getTime());
    }
    if(container.has(END_DATE))
    {
      mEnd = new OnTimeStateDate(container.getLong(END_DATE));
    }
    else
    {
      // Without a stored end date, the end comes from a LastStateEndDate on the actual clock
      // rather than from a fixed time.
      mEnd = new LastStateEndDate(ActualClock.sInstance);
    }

    mContainer = container;
  }

  @Override
  public long getStart()
  {
    return mStart.getTime();
  }

  @Override
  public long getEnd()
  {
    return mEnd.getTime();
  }

  @Override
  public Container getContainer()
  {
    return mContainer;
  }

  @Override
  public boolean isDeleted()
  {
    return mContainer.optBoolean(IS_DELETED, false);
  }

  @Override
  public void removeEndDate()
  {
    // Only the container entry is removed; mEnd keeps the value read at construction.
    if(mContainer.has(END_DATE))
    {
      mContainer.getPrivateMap().remove(END_DATE);
    }
  }

  @Override
  public MetadataState replaceDigest(String blobDigest)
  {
    mContainer.putString("digest", blobDigest);
    if(mContainer.has("metadata"))
    {
      String metadata = mContainer.getString("metadata");
      mContainer.putString("metadata", fixMetadata(metadata, blobDigest));
    }
    return this;
  }

  @Override
  public MetadataState removeDigest()
  {
    mContainer.remove("digest");
    if(mContainer.has("metadata"))
    {
      String metadata = mContainer.getString("metadata");
      // Same rewrite but with a null digest, which removes the "dgst" key.
      mContainer.putString("metadata", fixMetadata(metadata, null));
    }
    return this;
  }

  private String fixMetadata(String metadataStr, @Nullable String digest)
  {
    Map<String, Object> metadata = Utils.decode(metadataStr);
    if(digest != null)
    {
      metadata.put("dgst", digest);
    }
    else {
      metadata.remove("dgst");
    }
    return Utils.encode(metadata);
  }

  @Override
  public String toString()
  {
    return "MetadataStateImpl{" +
      "mStart=" + mStart +
      ", mEnd=" + mEnd +
      ", mContainer=" + mContainer +
      '}';
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    MetadataStateImpl that = (MetadataStateImpl) o;

    if (!mContainer.equals(that.mContainer)) return false;
    if (!mEnd.equals(that.mEnd)) return false;
    if (!mStart.equals(that.mStart)) return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    int result = mStart.hashCode();
    result = 31 * result + mEnd.hashCode();
    result = 31 * result + mContainer.hashCode();
    return result;
  }

  @Override
  public int compareTo(MetadataState o)
  {
    // Orders by the container's start date rather than mStart; if either side lacks one, the
    // states compare equal. Example: starts of 1000 and 2000 give -1.
    if(mContainer.has(START_DATE) && o.getContainer().has(START_DATE))
    {
      long thisStart = this.mContainer.getLong(START_DATE);
      long otherStart = o.getContainer().getLong(START_DATE);
      if(thisStart > otherStart)
      {
        return 1;
      }
      else
      {
        if(thisStart < otherStart)
        {
          return -1;
        }
        else
        {
          return 0;
        }
      }
    }
    else
    {
      return 0;
    }
  }
}
