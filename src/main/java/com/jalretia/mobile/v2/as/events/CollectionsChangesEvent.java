/*
 * Collects the folder changes of one sync into three lists (added, updated and deleted), each
 * holding CollectionChange entries in the order they were recorded. A caller can start from the
 * empty no-argument constructor and append through collectionAdded, collectionUpdated and
 * collectionDeleted. Jackson can instead rebuild the event from the three JSON lists. Either way,
 * the encoder reads the lists back through the getters.
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.types.CollectionChange;
import com.jalretia.mobile.v2.as.events.types.CollectionType;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class CollectionsChangesEvent implements Event {
  /**
   * The list passed in is stored by reference, and the getters return these same lists, so
   * anything added through a getter shows up in the event.
   */
  private final List<CollectionChange> mAddedList;
  private final List<CollectionChange> mUpdatedList;
  private final List<CollectionChange> mDeletedList;

  public List<CollectionChange> getAddedList() {
    return mAddedList;
  }

  public List<CollectionChange> getUpdatedList() {
    return mUpdatedList;
  }

  public List<CollectionChange> getDeletedList() {
    return mDeletedList;
  }

  public void collectionAdded(
      String id, String name, String parent,
      CollectionType collectionType
  ) {
    mAddedList.add(new CollectionChange(id, name, parent, collectionType));
  }

  public void collectionDeleted(String id) {
    // A deletion carries only the id: name and parent are filled with empty strings and the type
    // with UnknownFolder.
    mDeletedList.add(new CollectionChange(id, "", "", CollectionType.UnknownFolder));
  }

  public void collectionUpdated(
      String id, String name, String parent,
      CollectionType collectionType
  ) {
    mUpdatedList.add(new CollectionChange(id, name, parent, collectionType));
  }

  @JsonCreator
  public CollectionsChangesEvent(
      @JsonProperty("addedList") List<CollectionChange> addedList,
      @JsonProperty("updatedList") List<CollectionChange> updatedList,
      @JsonProperty("deletedList") List<CollectionChange> deletedList
  ) {
    mAddedList = addedList;
    mUpdatedList = updatedList;
    mDeletedList = deletedList;
  }

  public CollectionsChangesEvent() {
    mAddedList = new LinkedList<>();
    mUpdatedList = new LinkedList<>();
    mDeletedList = new LinkedList<>();
  }

  @Override
  public void encode(AsWriter asWriter, Encoder encoder) throws IOException {
    encoder.encode(asWriter, this);
  }

  /**
   * Equal only to an instance of exactly this class whose three lists are equal element by element
   * in the same order. All three lists must be non-null here and in hashCode.
   */
  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    CollectionsChangesEvent that = (CollectionsChangesEvent) o;
    if (!mAddedList.equals(that.mAddedList)) return false;
    if (!mDeletedList.equals(that.mDeletedList)) return false;
    if (!mUpdatedList.equals(that.mUpdatedList)) return false;

    return true;
  }

  @Override public int hashCode() {
    // Example: with three empty lists each list hash is 1, so result goes 1, then 31*1+1=32, then
    // 31*32+1=993.
    int result = mAddedList.hashCode();
    result = 31 * result + mUpdatedList.hashCode();
    result = 31 * result + mDeletedList.hashCode();
    return result;
  }
}
