/*
 * Holds the result of one fetch in an item-operations response. It carries a status plus optional
 * identifiers (link id, long id, server id, collection id, file reference), item type, a
 * pair-of-Integer range, content, version date, total, granted rights and content type. Two
 * convenience constructors cover common cases: one keyed by file reference that also carries data
 * and content type, and one keyed by server id only. Both delegate to the @JsonCreator constructor
 * and fill every field they do not take with a no-argument Optional instead of null. Only the
 * content can change after construction, via setData.
 */
package com.jalretia.mobile.v2.as.events.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.ZxPair;
import com.jalretia.mobile.v2.as.ItemType;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.events.types.ItemOperationsResponseStatus;
import com.jalretia.mobile.v2.as.events.utils.ContentProvider;

import java.util.Date;

public class ItemOperationFetchEventData
{
  private final ItemOperationsResponseStatus mStatus;
  private final Optional<String>           mLinkId;
  private final Optional<String>           mLongId;
  private final Optional<ItemType>         mType;
  private final Optional<String>           mServerId;
  private final Optional<String>           mCollectionId;
  private final Optional<String>           mFileReference;
  private final Optional<ZxPair<Integer, Integer>>     mRange;
  /**
   * Not final, unlike the other fields, so setData can attach content after the object is built.
   */
  private       Optional<ContentProvider>  mData;
  private final Optional<Date>             mVersion;
  private final Optional<Integer>          mTotal;
  private final Optional<GrantedRightsEventData> mGrantedRights;
  private final Optional<String>           mContentType;

  public ItemOperationsResponseStatus getStatus()
  {
    return mStatus;
  }

  public ItemOperationFetchEventData(
      ItemOperationsResponseStatus status,
      String fileReference,
      Optional<ContentProvider> data,
      Optional<String> contentType )
  {
    // Position decides the field here. fileReference goes in the seventh slot, and data and
    // contentType go in the ninth and thirteenth, matching the main constructor. Swapping two
    // Optional<String> slots would still compile but would put the value in the wrong field.
    this(
        status,
        new Optional<String>(),
        new Optional<String>(),
        new Optional<ItemType>(),
        new Optional<String>(),
        new Optional<String>(),
        new Optional<>( fileReference ),
        new Optional<ZxPair<Integer, Integer>>(),
        data,
        new Optional<Date>(),
        new Optional<Integer>(),
        new Optional<GrantedRightsEventData>(),
        contentType );
  }

  public ItemOperationFetchEventData(
      ItemOperationsResponseStatus status,
      String serverId )
  {
    // serverId sits in the fifth slot. The neighbouring Optional<String> slots would accept it
    // just as well, so only its position decides which field it lands in.
    this(
        status,
        new Optional<String>(),
        new Optional<String>(),
        new Optional<ItemType>(),
        new Optional<>( serverId ),
        new Optional<String>(),
        new Optional<String>(),
        new Optional<ZxPair<Integer, Integer>>(),
        new Optional<ContentProvider>(),
        new Optional<Date>(),
        new Optional<Integer>(),
        new Optional<GrantedRightsEventData>(),
        new Optional<String>() );
  }

  /**
   * The single place where all fields are assigned, so a new field must be added here and to both
   * delegating calls above.
   */
  @JsonCreator
  public ItemOperationFetchEventData(
      @JsonProperty( "status" ) ItemOperationsResponseStatus status,
      @JsonProperty( "linkId" ) Optional<String> linkId,
      @JsonProperty( "longId" ) Optional<String> longId,
      @JsonProperty( "type" ) Optional<ItemType> itemType,
      @JsonProperty( "serverId" ) Optional<String> serverId,
      @JsonProperty( "collectionId" ) Optional<String> collectionId,
      @JsonProperty( "fileReference" ) Optional<String> fileReference,
      @JsonProperty( "range" ) Optional<ZxPair<Integer, Integer>> range,
      @JsonProperty( "data" ) Optional<ContentProvider> data,
      @JsonProperty( "version" ) Optional<Date> version,
      @JsonProperty( "total" ) Optional<Integer> total,
      @JsonProperty( "grantedRights" ) Optional<GrantedRightsEventData> grantedRights,
      @JsonProperty( "contentType" ) Optional<String> contentType )
  {
    mStatus = status;
    mLinkId = linkId;
    mLongId = longId;
    mType = itemType;
    mServerId = serverId;
    mCollectionId = collectionId;
    mFileReference = fileReference;
    mRange = range;
    mData = data;
    mVersion = version;
    mTotal = total;
    mGrantedRights = grantedRights;
    mContentType = contentType;
  }

  public Optional<String> getLinkId()
  {
    return mLinkId;
  }

  public Optional<String> getLongId()
  {
    return mLongId;
  }

  public Optional<ItemType> getType()
  {
    return mType;
  }

  public Optional<String> getServerId()
  {
    return mServerId;
  }

  public Optional<String> getCollectionId()
  {
    return mCollectionId;
  }

  public Optional<String> getFileReference()
  {
    return mFileReference;
  }

  public Optional<ZxPair<Integer, Integer>> getRange()
  {
    return mRange;
  }

  public Optional<ContentProvider> getData()
  {
    return mData;
  }

  /**
   * Replaces any earlier content with a newly built Optional around the given provider.
   */
  public void setData( ContentProvider contentProvider )
  {
    mData = new Optional<>( contentProvider );
  }

  public Optional<Date> getVersion()
  {
    return mVersion;
  }

  public Optional<Integer> getTotal()
  {
    return mTotal;
  }

  public Optional<GrantedRightsEventData> getGrantedRights()
  {
    return mGrantedRights;
  }

  public Optional<String> getContentType()
  {
    return mContentType;
  }
}
