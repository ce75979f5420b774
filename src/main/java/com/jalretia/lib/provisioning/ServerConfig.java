/*
 * Gives typed access to one server's configuration attributes. getValue reads through a
 * per-attribute reader that the ConfigProvider returns for (server type, server id, attribute).
 * getValueNotInherited reads the server's own reader directly, and writes and deletes go to the
 * server's writer. The attribute list is fixed in the constructor, and the reader map is filled
 * once from it.
 */
package com.jalretia.lib.provisioning;

import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.s3.S3StoreDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Server;

/**
 * Manage properties related to one server in the cluster, by querying
 * the Store and falling back to the global store in case no property is found.
 */

public class ServerConfig implements Config
{

  private static ConfigType sType = ConfigType.server;
  private final List<Attribute> mAttributeList;
  private final Server                      mServer;
  private final AttributeReader             mAttributeReader;
  private final AttributeWriter             mAttributeWriter;
  private final ConfigProvider mConfigProvider;
  /**
   * Holds one reader per attribute in mAttributeList and is filled only by the constructor.
   * getValue on an attribute outside that list therefore passes null to Attribute.read.
   */
  private Map<Attribute, AttributeReader> mAggregatorMap;

  public ServerConfig(
    Server server,
    AttributeReader attributeReader,
    AttributeWriter attributeWriter,
    ConfigProvider configProvider
  )
  {
    mServer = server;
    mAttributeReader = attributeReader;
    mAttributeWriter = attributeWriter;
    mConfigProvider = configProvider;

    // The order of these additions is the order getAttributeList returns.
    mAttributeList = new ArrayList<>();
    mAttributeList.add(Attribute.canStartIndexingService);
    mAttributeList.add(Attribute.pdfParsingEnabled);
    mAttributeList.add(Attribute.odfParsingEnabled);
    mAttributeList.add(Attribute.archivesParsingEnabled);
    mAttributeList.add(Attribute.microsoftParsingEnabled);
    mAttributeList.add(Attribute.rtfParsingEnabled);
    mAttributeList.add(Attribute.indexerCachingThreshold);
    mAttributeList.add(Attribute.indexerCacheMaxSize);
    mAttributeList.add(Attribute.localStoreCachePath);
    mAttributeList.add(Attribute.localStoreCacheSize);
    mAttributeList.add(Attribute.s3Stores);
    mAttributeList.add(Attribute.backupLatencyHighThreshold);
    mAttributeList.add(Attribute.backupLatencyLowThreshold);

    // Must run after mServer and mConfigProvider are assigned, since populateAggregatorMap uses
    // both, mServer through getId().
    mAggregatorMap = new HashMap<>();
    populateAggregatorMap();
  }

  private void populateAggregatorMap()
  {
    // Each attribute gets its own AttributeInstanceId keyed on this server's id, so the provider
    // can resolve a reader per attribute rather than one for the whole server.
    for(Attribute attribute: mAttributeList)
    {
      mAggregatorMap.put(
        attribute,
        mConfigProvider.getAttributeReaderFromAttributeInstanceId(
          new AttributeInstanceId(
            ConfigType.server,
            this.getId(),
            attribute)
        )
      );
    }
  }

  @Override
  public void setAttribute(Attribute attribute, Object value) throws InvalidValueForAttributeError
  {
    attribute.write(mAttributeWriter,value);
  }

  @Override
  public List<Attribute> getAttributeList()
  {
    // Returns the field itself, so changes made by callers alter what this config reports but add
    // no readers to mAggregatorMap.
    return mAttributeList;
  }

  @Override
  public <T> T getValue(Attribute attribute)
  {
    // Uses the reader resolved by the ConfigProvider, not mAttributeReader, which
    // getValueNotInherited reads directly.
    return attribute.read(mAggregatorMap.get(attribute));
  }

  @Override
  public <T> T getValueNotInherited(Attribute attribute)
  {
    return attribute.readNotInherited(mAttributeReader);
  }

  @Override
  public String getId()
  {
    return mServer.getId();
  }

  @Override
  public String getName()
  {
    return mServer.getName();
  }

  @Override
  public ConfigType getType()
  {
    return sType;
  }

  @Override
  public void deleteAttribute(Attribute attribute)
  {
    attribute.delete(mAttributeWriter);
  }

  /* Access statically typed by attribute configs */
  public boolean canStartIndexingService()
  {
    // The Boolean result is unboxed to boolean, so a null value raises NullPointerException; the
    // same holds for the other primitive getters below.
    return this.<Boolean>getValue(Attribute.canStartIndexingService);
  }

  public boolean isPdfParsingEnabled()
  {
    return this.<Boolean>getValue(Attribute.pdfParsingEnabled);
  }

  public boolean isOdfParsingEnabled()
  {
    return this.<Boolean>getValue(Attribute.odfParsingEnabled);
  }

  public boolean isArchivesParsingEnabled()
  {
    return this.<Boolean>getValue(Attribute.archivesParsingEnabled);
  }

  public boolean isMicrosoftParsingEnabled()
  {
    return this.<Boolean>getValue(Attribute.microsoftParsingEnabled);
  }

  public boolean isRtfParsingEnabled()
  {
    return this.<Boolean>getValue(Attribute.rtfParsingEnabled);
  }

  public long getIndexerCachingThreshold()
  {
    // T is inferred from the long return type, so the stored value is cast to Long; any other type
    // makes the cast fail with ClassCastException.
    return getValue(Attribute.indexerCachingThreshold);
  }

  public long getIndexerCacheMaxSize()
  {
    return getValue(Attribute.indexerCacheMaxSize);
  }

  public long getBackupLatencyHighThreshold()
  {
    return getValue(Attribute.backupLatencyHighThreshold);
  }

  public long getBackupLatencyLowThreshold()
  {
    return getValue(Attribute.backupLatencyLowThreshold);
  }

  public Collection<S3StoreDescriptor> getS3Stores()
  {
    return getValue(Attribute.s3Stores);
  }

  public AbsolutePath getLocalStoreCachePath()
  {
    // Wraps the stored string in an AbsolutePath on every call.
    return new AbsolutePath(this.<String>getValue(Attribute.localStoreCachePath));
  }

  public long getLocalStoreCacheSize()
  {
    return getValue(Attribute.localStoreCacheSize);
  }

}
