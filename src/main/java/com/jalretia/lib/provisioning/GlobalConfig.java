/*
 * Exposes cluster-wide settings as a Config with a static id and name: branding, history, video
 * chat, indexing and attachment parsing, update downloads, admin version, local store cache, S3
 * buckets and backup latency thresholds. The constructor lists the supported attributes, then asks
 * the config provider for one reader per attribute, keyed by a global-type instance id. getValue
 * reads through those readers, while writes, deletes and non-inherited reads use the reader and
 * writer passed in. Typed getters unbox the generic value, so they rely on the stored type
 * matching the cast.
 */
package com.jalretia.lib.provisioning;

import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.s3.S3BucketConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlobalConfig implements Config
{
  private static ConfigType sType = ConfigType.global;
  /**
   * Static and mutable, so every instance and every global object id built elsewhere picks up its
   * current value.
   */
  public static String      sId   = "";
  public static String            sName = "";

  private final List<Attribute>           mAttributeList;
  private final AttributeReader mAttributeReader;
  private final AttributeWriter mAttributeWriter;
  private final ConfigProvider  mConfigProvider;
  private Map<Attribute, AttributeReader> mAggregatorMap;

  public GlobalConfig(
      AttributeReader attributeReader,
      AttributeWriter attributeWriter,
      ConfigProvider configProvider
      )
  {
    mAttributeReader = attributeReader;
    mAttributeWriter = attributeWriter;
    mConfigProvider = configProvider;

    // An attribute must be in this list before populateAggregatorMap runs, or getValue finds no
    // reader for it.
    mAttributeList = new ArrayList<Attribute>();

    mAttributeList.add(Attribute.debranded);

    mAttributeList.add(Attribute.historyEnabled);
    mAttributeList.add(Attribute.videoChatEnabled);
    mAttributeList.add(Attribute.canStartIndexingService);
    mAttributeList.add(Attribute.odfParsingEnabled);
    mAttributeList.add(Attribute.archivesParsingEnabled);
    mAttributeList.add(Attribute.microsoftParsingEnabled);
    mAttributeList.add(Attribute.rtfParsingEnabled);
    mAttributeList.add(Attribute.pdfParsingEnabled);
    mAttributeList.add(Attribute.indexerCachingThreshold);
    mAttributeList.add(Attribute.indexerCacheMaxSize);

    mAttributeList.add( Attribute.downloadUpdates );
    mAttributeList.add( Attribute.adminVersion );
    mAttributeList.add( Attribute.localStoreCachePath );
    mAttributeList.add( Attribute.localStoreCacheSize );
    mAttributeList.add(Attribute.s3BucketConfigurations);
    mAttributeList.add( Attribute.backupLatencyHighThreshold );
    mAttributeList.add(Attribute.backupLatencyLowThreshold);

    mAggregatorMap = new HashMap<>();
    populateAggregatorMap();
  }

  /**
   * Uses getId, which reads the static sId, so the instance ids reflect sId as it was at
   * construction time.
   */
  private void populateAggregatorMap()
  {
    for (Attribute attribute : mAttributeList)
    {
      mAggregatorMap.put(
        attribute,
        mConfigProvider.getAttributeReaderFromAttributeInstanceId(
          new AttributeInstanceId(
            ConfigType.global, getId(), attribute)));
    }
  }

  @Override
  public void setAttribute( Attribute attribute, Object value )
    throws InvalidValueForAttributeError
  {
    attribute.write( mAttributeWriter, value );
  }

  @Override
  public List<Attribute> getAttributeList()
  {
    return mAttributeList;
  }

  @Override
  public <T> T getValue( Attribute attribute )
  {
    // The map lookup gives null for an attribute not in mAttributeList, and read receives that
    // null.
    return (T) attribute.read( mAggregatorMap.get( attribute ) );
  }

  @Override
  public <T> T getValueNotInherited( Attribute attribute )
  {
    // Skips the aggregator map and reads only from the reader given to the constructor.
    return (T) attribute.readNotInherited( mAttributeReader );
  }

  @Override
  public String getId()
  {
    return sId;
  }

  @Override
  public String getName()
  {
    return sName;
  }

  @Override
  public ConfigType getType()
  {
    return sType;
  }

  @Override
  public void deleteAttribute( Attribute attribute )
  {
    attribute.delete( mAttributeWriter );
  }

  /**
   * Indexer caching threshold.
   *
   * @return threshold of size of the text to index
   */
  public long getCachingThreshold()
  {
    // Casting to Long and unboxing throws NullPointerException if the value is null, and
    // ClassCastException if another type is stored.
    return (Long) getValue( Attribute.indexerCachingThreshold );
  }

  /**
   * Indexer cache max size.
   *
   * @return max size of the indexer cache
   */
  public long getCacheMaxSize()
  {
    return (Long) getValue( Attribute.indexerCacheMaxSize );
  }

  /**
   * @return true if ODF attachments are parsed
   */
  public boolean isOdfParsingEnabled()
  {
    return (Boolean) getValue( Attribute.odfParsingEnabled );
  }

  /**
   * @return true if Archive attachments are parsed
   */
  public boolean isArchivesParsingEnabled()
  {
    return (Boolean) getValue( Attribute.archivesParsingEnabled );
  }

  /**
   * @return true if Microsoft attachments are parsed
   */
  public boolean isMicrosoftParsingEnabled()
  {
    return (Boolean) getValue( Attribute.microsoftParsingEnabled );
  }

  /**
   * @return true if PDF attachments are parsed
   */
  public boolean isPdfParsingEnabled()
  {
    return (Boolean) getValue( Attribute.pdfParsingEnabled );
  }

  /**
   * @return true if RTF attachments are parsed
   */
  public boolean isRtfParsingEnabled()
  {
    return (Boolean) getValue( Attribute.rtfParsingEnabled );
  }

  /**
   * @return true if updates can be downloaded
   */
  public boolean canDownloadUpdates()
  {
    return (Boolean) getValue( Attribute.downloadUpdates );
  }

  /**
   * Gets the admin version of the cluster.
   *
   * @return the admin version of the cluster
   */
  public int getAdminVersion()
  {
    // intValue keeps the low 32 bits, so a stored 4294967301 (2^32 + 5) comes back as 5.
    return ( (Long) getValue( Attribute.adminVersion ) ).intValue();
  }

  /**
   * Set the current admin version of the cluster.
   *
   * @param version the new admin version.
   */
  public void setAdminVersion( int version )
    throws InvalidValueForAttributeError
  {
    // Widened to long because the attribute is read back as a Long.
    Attribute.adminVersion.write( mAttributeWriter, (long) version );
  }

  public Collection<S3BucketConfiguration> getS3BucketConfigurations()
  {
    // Reads through the constructor's reader with read, not through the per-attribute reader in
    // mAggregatorMap.
    return (Collection<S3BucketConfiguration>) Attribute.s3BucketConfigurations.read(mAttributeReader);
  }
}
