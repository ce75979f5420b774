/*
 * Represents one delegated-admin grant between an account and a domain, identified by a single
 * string that holds both ids back to back. Writes and non-inherited reads go through the reader
 * and writer passed in. getValue resolves each listed attribute through its own reader, which the
 * config provider returns for this config's instance id. The constructor fills the attribute list
 * first and only then builds that reader map from it, once, so an attribute added to the list
 * later has no reader.
 */
package com.jalretia.lib.provisioning;

import com.jalretia.lib.Error.InvalidValueForAttributeError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DelegatedConfig implements Config
{
  public static String sName = "";
  private final String                    mAccountConcatenateDomainId;
  private static ConfigType  sType = ConfigType.delegated;
  private final List<Attribute>           mAttributeList;
  private final String                    mAccountId;
  private final String                    mDomainId;
  private final AttributeReader mAttributeReader;
  private final AttributeWriter mAttributeWriter;
  private final ConfigProvider  mConfigProvider;
  private Map<Attribute, AttributeReader> mAggregatorMap;

  public DelegatedConfig(
    String accountConcatenateDomainId,
    AttributeReader attributeReader,
    AttributeWriter attributeWriter,
    ConfigProvider configProvider
  )
  {
    mAccountConcatenateDomainId = accountConcatenateDomainId;
    // The id must be at least 72 characters long: the first 36 are the account id and characters
    // 36 to 71 are the domain id. A shorter id makes substring throw
    // StringIndexOutOfBoundsException, and anything past character 72 is ignored.
    mAccountId = mAccountConcatenateDomainId.substring(0, 36);
    mDomainId = mAccountConcatenateDomainId.substring(36, 72);
    mAttributeReader = attributeReader;
    mAttributeWriter = attributeWriter;
    mConfigProvider = configProvider;

    mAttributeList = new ArrayList<>();

    mAttributeList.add(Attribute.canViewMail);
    mAttributeList.add(Attribute.canEditFeatures);

    mAggregatorMap = new HashMap<>();
    populateAggregatorMap();
  }

  /**
   * Runs from the constructor after the id, the provider and the list are set, because getId and
   * mConfigProvider are used here; it builds one reader per attribute, keyed by a delegated-type
   * instance id.
   */
  private void populateAggregatorMap()
  {
    for (Attribute attribute : mAttributeList)
    {
      mAggregatorMap.put(
        attribute,
        mConfigProvider.getAttributeReaderFromAttributeInstanceId(
          new AttributeInstanceId(
            ConfigType.delegated, getId(), attribute)));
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
    // An attribute outside mAttributeList has no map entry, so read receives null as its reader.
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
    return mAccountConcatenateDomainId;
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

  public boolean canViewMail()
  {
    // Unboxing the read value throws NullPointerException if the stored value is null.
    return (Boolean) getValue( Attribute.canViewMail );
  }

  public boolean canEditFeatures()
  {
    return (Boolean) getValue( Attribute.canEditFeatures );
  }

  public void setCanViewMail( Boolean value ) throws InvalidValueForAttributeError
  {
    Attribute.canViewMail.write( mAttributeWriter, value );
  }

  public void setCanEditFeature( Boolean value ) throws InvalidValueForAttributeError
  {
    Attribute.canEditFeatures.write( mAttributeWriter, value );
  }

  public String getAccountId()
  {
    return mAccountId;
  }

  public String getDomainId()
  {
    return mDomainId;
  }
}
