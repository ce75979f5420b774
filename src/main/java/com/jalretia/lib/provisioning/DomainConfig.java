package com.jalretia.lib.provisioning;

import com.jalretia.lib.Error.InvalidValueForAttributeError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Domain;

/**
 * Configuration of one domain: max accounts, mail quota and per-COS account limits.
 */
public class DomainConfig implements Config
{
  private static ConfigType sType = ConfigType.domain;
  private final List<Attribute>           mAttributeList;
  private final Domain                    mDomain;
  private final AttributeReader mAttributeReader;
  private final AttributeWriter mAttributeWriter;
  private final ConfigProvider  mConfigProvider;
  private Map<Attribute, AttributeReader> mAggregatorMap;

  public DomainConfig(
    Domain cos,
    AttributeReader attributeReader,
    AttributeWriter attributeWriter,
    ConfigProvider configProvider
  )
  {
    // The cos parameter is the domain; the id and name are read from it on each getId and getName
    // call.
    mDomain = cos;
    mAttributeReader = attributeReader;
    mAttributeWriter = attributeWriter;
    mConfigProvider = configProvider;

    mAttributeList = new ArrayList<>();

    mAttributeList.add(Attribute.domainMaxAccounts);
    mAttributeList.add(Attribute.mailDomainQuota);
    mAttributeList.add(Attribute.domainCOSMaxAccounts);

    mAggregatorMap = new HashMap<>();
    // Must run after mDomain and the list are set, since it reads getId() and every listed
    // attribute.
    populateAggregatorMap();
  }

  private void populateAggregatorMap()
  {
    for (Attribute attribute : mAttributeList)
    {
      mAggregatorMap.put(
        attribute,
        mConfigProvider.getAttributeReaderFromAttributeInstanceId(
          new AttributeInstanceId(
            ConfigType.domain, getId(), attribute)));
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
    // Reads through the per-attribute reader from the map, unlike getValueNotInherited, which uses
    // this domain's own reader. Attributes outside the list get a null reader.
    return (T) attribute.read( mAggregatorMap.get( attribute ) );
  }

  @Override
  public <T> T getValueNotInherited( Attribute attribute )
  {
    return (T) attribute.readNotInherited( mAttributeReader );
  }

  @Override
  public String getId()
  {
    return mDomain.getId();
  }

  @Override
  public String getName()
  {
    return mDomain.getName();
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
   * Get max number of accounts for this domain.
   *
   * @return max number of accounts for this domain
   */
  public long getDomainMaxAccounts()
  {
    return ( (Long) getValue( Attribute.domainMaxAccounts ) ).intValue();
  }

  /**
   * Get maximum size of mail quotas for the domain.
   *
   * @return maximum size of mail quotas for the domain
   */
  public long getMailDomainQuota()
  {
    // Unboxing throws NullPointerException if no value is resolved.
    return (Long) getValue( Attribute.mailDomainQuota );
  }

  public DomainCOSMaxAccounts getDomainCOSMaxAccounts()
  {
    return (DomainCOSMaxAccounts) getValue( Attribute.domainCOSMaxAccounts );
  }

  /**
   * Set the domain max account limit for COS for this domain.
   *
   * @param domainCOSMaxAccounts max accounts per COS for this domain
   */
  public void setDomainCOSMaxAccounts( DomainCOSMaxAccounts domainCOSMaxAccounts ) throws InvalidValueForAttributeError
  {
    // Writes go to this domain's writer only, while reads of the same attribute go through the
    // reader in the map.
    Attribute.domainCOSMaxAccounts.write( mAttributeWriter, domainCOSMaxAccounts );
  }

  /**
   * Set the domain max account limit.
   *
   * @param value domain max account limit
   */
  public void setDomainMaxAccounts( Long value ) throws InvalidValueForAttributeError
  {
    Attribute.domainMaxAccounts.write( mAttributeWriter, value );
  }

  /**
   * Set the max size of mail quotas for the domain.
   *
   * @param value domain max mail quota
   */
  public void setMailDomainQuota( Long value ) throws InvalidValueForAttributeError
  {
    Attribute.mailDomainQuota.write( mAttributeWriter, value );
  }
}
