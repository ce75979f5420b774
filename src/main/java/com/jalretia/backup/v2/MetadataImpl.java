/*
 * Holds an entity's states in list order. cloneLastState and the most-recent selector both treat
 * the last entry as the newest, and state queries are delegated to the DateSelector passed in.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.UnableToFindStateInDateError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetadataImpl implements Metadata
{



  private final String mId;
  private final List<MetadataState> mStates;
  private int mSequence = 0;
  /**
   * Starts as an immutable empty list until setFailedItems replaces it.
   */
  private Collection<Integer> mFailedItems = Collections.emptyList();


  /**
   * Keeps the caller's list itself, so later changes to that list are visible here.
   */
  public MetadataImpl(String id, List<MetadataState> states)
  {
    mId = id;
    mStates = states;
  }

  public MetadataImpl(String id)
  {
    mId = id;
    mStates = new ArrayList<>();
  }


  @Override
  public boolean hasStateOn(DateSelector dateSelector)
  {
    return dateSelector.hasState(mStates);
  }

  @Override
  public List<MetadataState> get(DateSelector dateSelector) throws UnableToFindStateInDateError
  {
    return dateSelector.getStates(mStates);
  }

  @Override
  public List<MetadataState> getStates()
  {
    // Returns the internal list, not a copy.
    return mStates;
  }

  @Override
  public void setSequence(int sequence)
  {
    mSequence = sequence;
  }

  @Override
  public int getSequence()
  {
    return mSequence;
  }

  @Override
  public void setFailedItems(Collection<Integer> failedItems)
  {
    mFailedItems = failedItems;
  }

  @Override
  public Collection<Integer> getFailedItems()
  {
    return mFailedItems;
  }

  @Override
  public Container cloneLastState()
  {
    if(mStates.isEmpty())
    {
      return new ContainerImpl();
    }
    else
    {
      Map<String, Object> map = new HashMap<>();
      // Copies the last state's private map so the new container does not alias it, then drops the
      // start and end dates; a MetadataStateImpl built from such a container stamps a fresh start
      // date and has no fixed end.
      map.putAll(mStates.get(mStates.size() - 1).getContainer().getPrivateMap());
      map.remove("start_date");
      map.remove("end_date");
      return new ContainerImpl(map);
    }
  }

  @Override
  public String getId()
  {
    return mId;
  }

  @Override
  public Metadata clone()
  {
    // The clone shares the same states list and copies the sequence; failed items are not copied
    // and stay empty in the clone.
    Metadata clone = new MetadataImpl(mId, mStates);
    clone.setSequence(mSequence);
    return clone;
  }

  @Override
  public boolean equals(Object o)
  {
    // Equality and the hash cover id, states and sequence; failed items are ignored.
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    MetadataImpl metadata = (MetadataImpl) o;

    if (mSequence != metadata.mSequence) return false;
    if (!mId.equals(metadata.mId)) return false;
    if (!mStates.equals(metadata.mStates)) return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    int result = mId.hashCode();
    result = 31 * result + mStates.hashCode();
    result = 31 * result + mSequence;
    return result;
  }

  @Override
  public String toString()
  {
    return "MetadataImpl{" +
      "mId='" + mId + '\'' +
      ", mStates=" + mStates +
      ", mSequence=" + mSequence +
      '}';
  }
}
