// Stand-in for the host mail server's API (org.openzal.zal): an account entry of the in-memory provisioning,
// with its identities, signatures and data sources.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.calendar.ICalendarTimezone;
import org.openzal.zal.exceptions.AlreadyExistsException;
import org.openzal.zal.exceptions.ZimbraException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Account extends Entry
{
  private static final String[] sNotInherited = {ProvisioningImp.A_zimbraId, ProvisioningImp.A_cn, ProvisioningImp.A_description,
    ProvisioningImp.A_zimbraNotes, ProvisioningImp.A_objectClass, ProvisioningImp.A_zimbraACE, ProvisioningImp.A_zimbraCreateTimestamp};

  private final Map<String, Identity>   mIdentities  = new LinkedHashMap<String, Identity>();
  private final Map<String, Signature>  mSignatures  = new LinkedHashMap<String, Signature>();
  private final Map<String, DataSource> mDataSources = new LinkedHashMap<String, DataSource>();

  public Account(@NotNull String name, @NotNull Map<String, Object> attrs)
  {
    this(EntryType.ACCOUNT, name, attrs);
  }

  protected Account(@NotNull EntryType type, @NotNull String name, @NotNull Map<String, Object> attrs)
  {
    super(type, name, attrs);
  }

  @NotNull
  @Override
  protected Map<String, Object> getDefaults()
  {
    Cos cos = getCOS();
    if (cos == null)
    {
      return Collections.<String, Object>emptyMap();
    }
    Map<String, Object> defaults = cos.getAttrs(false);
    for (String own : sNotInherited)
    {
      defaults.remove(own);
    }
    return defaults;
  }

  public String getMailHost()
  {
    return getAttr(ProvisioningImp.A_zimbraMailHost);
  }

  public String getServerHostname()
  {
    return getMailHost();
  }

  public boolean isLocalAccount()
  {
    return ProvisioningImp.LOCAL_SERVER_NAME.equals(getMailHost());
  }

  public boolean isIsAdminAccount()
  {
    return getBooleanAttr(ProvisioningImp.A_zimbraIsAdminAccount, false);
  }

  public boolean isIsDelegatedAdminAccount()
  {
    return getBooleanAttr(ProvisioningImp.A_zimbraIsDelegatedAdminAccount, false);
  }

  public boolean isIsSystemResource()
  {
    return getBooleanAttr(ProvisioningImp.A_zimbraIsSystemResource, false);
  }

  public boolean isIsSystemAccount()
  {
    return getBooleanAttr(ProvisioningImp.A_zimbraIsSystemAccount, false);
  }

  public void setIsSystemAccount(boolean value)
  {
    setAttr(ProvisioningImp.A_zimbraIsSystemAccount, value);
  }

  public boolean isIsExternalVirtualAccount()
  {
    return getBooleanAttr(ProvisioningImp.A_zimbraIsExternalVirtualAccount, false);
  }

  public boolean isAccountExternal()
  {
    return isIsExternalVirtualAccount();
  }

  public boolean isCalendarResource()
  {
    return false;
  }

  public String getDisplayName()
  {
    return getAttr(ProvisioningImp.A_displayName);
  }

  public String getCn()
  {
    return getAttr(ProvisioningImp.A_cn);
  }

  public String getGivenName()
  {
    return getAttr(ProvisioningImp.A_givenName);
  }

  public String getMail()
  {
    return getAttr(ProvisioningImp.A_mail, getName());
  }

  public String getDomainName()
  {
    int at = mName.indexOf('@');
    return at < 0 ? null : mName.substring(at + 1);
  }

  @Nullable
  public String getDomainId()
  {
    String domainName = getDomainName();
    Domain domain = domainName == null ? null : ProvisioningImp.sGetDomainByName(domainName);
    return domain == null ? null : domain.getId();
  }

  public String getCOSId()
  {
    return getOwnAttr(ProvisioningImp.A_zimbraCOSId);
  }

  /**
   * The account's own class of service, else its domain's default one, else the default one.
   */
  @Nullable
  public Cos getCOS()
  {
    String cosId = getCOSId();
    Cos cos = cosId == null ? null : ProvisioningImp.sGetCosById(cosId);
    if (cos == null)
    {
      String domainName = getDomainName();
      Domain domain = domainName == null ? null : ProvisioningImp.sGetDomainByName(domainName);
      String domainCosId = domain == null ? null : domain.getDomainDefaultCOSId();
      cos = domainCosId == null ? null : ProvisioningImp.sGetCosById(domainCosId);
    }
    if (cos == null)
    {
      cos = ProvisioningImp.sGetCosByName("TRUE".equalsIgnoreCase(getOwnAttr(ProvisioningImp.A_zimbraIsExternalVirtualAccount)) ? ProvisioningImp.DEFAULT_EXTERNAL_COS_NAME : ProvisioningImp.DEFAULT_COS_NAME);
    }
    return cos;
  }

  public Collection<String> getMailAlias()
  {
    return getMultiAttr(ProvisioningImp.A_zimbraMailAlias);
  }

  public Collection<String> getAliases()
  {
    return getMailAlias();
  }

  public void addAlias(String alias)
  {
    ProvisioningImp.sAddAlias(this, alias);
  }

  public Collection<String> getMailDeliveryAddress()
  {
    Collection<String> addresses = getMultiAttr(ProvisioningImp.A_zimbraMailDeliveryAddress);
    if (addresses.isEmpty())
    {
      addresses.add(getName());
    }
    return addresses;
  }

  /**
   * The primary name, the aliases and the delivery addresses.
   */
  public List<String> getAllAddresses()
  {
    Set<String> addresses = new LinkedHashSet<String>();
    addresses.add(getName());
    addresses.addAll(getMailAlias());
    addresses.addAll(getMultiAttr(ProvisioningImp.A_mail));
    addresses.addAll(getMultiAttr(ProvisioningImp.A_zimbraMailDeliveryAddress));
    return new ArrayList<String>(addresses);
  }

  public Set<String> getAllAddressesIncludeDomainAliases(Provisioning provisioning)
  {
    Set<String> addresses = new LinkedHashSet<String>();
    for (String address : getAllAddresses())
    {
      addresses.addAll(ProvisioningImp.sGetWithDomainAliasesExpansion(address));
    }
    return addresses;
  }

  /**
   * Every address the account may use as sender: its own ones (with domain aliases) and the
   * addresses it is allowed to send from.
   */
  public Set<String> getAllAddressesAllowedInFrom(Provisioning provisioning)
  {
    Set<String> addresses = getAllAddressesIncludeDomainAliases(provisioning);
    addresses.addAll(getAllowFromAddress());
    return addresses;
  }

  public boolean addressMatchesAccount(String address)
  {
    if (address == null)
    {
      return false;
    }
    for (String own : getAllAddressesIncludeDomainAliases(null))
    {
      if (own.equalsIgnoreCase(address))
      {
        return true;
      }
    }
    return false;
  }

  public Collection<String> getAllowFromAddress()
  {
    return getMultiAttr(ProvisioningImp.A_zimbraAllowFromAddress);
  }

  public void setAllowFromAddress(Collection<String> addresses)
  {
    setMultiAttr(ProvisioningImp.A_zimbraAllowFromAddress, addresses);
  }

  public boolean isAllowAnyFromAddress()
  {
    return getBooleanAttr(ProvisioningImp.A_zimbraAllowAnyFromAddress, false);
  }

  public Collection<String> getPrefAllowAddressForDelegatedSender()
  {
    return getMultiAttr(ProvisioningImp.A_zimbraPrefAllowAddressForDelegatedSender);
  }

  public void setPrefAllowAddressForDelegatedSender(Collection<String> addresses)
  {
    setMultiAttr(ProvisioningImp.A_zimbraPrefAllowAddressForDelegatedSender, addresses);
  }

  public Collection<String> getChildAccount()
  {
    return getMultiAttr(ProvisioningImp.A_zimbraChildAccount);
  }

  public Collection<String> getChildVisibleAccount()
  {
    return getMultiAttr(ProvisioningImp.A_zimbraChildVisibleAccount);
  }

  public Collection<String> getPrefChildVisibleAccount()
  {
    return getMultiAttr(ProvisioningImp.A_zimbraPrefChildVisibleAccount);
  }

  public String getPrefFromAddress()
  {
    return getAttr(ProvisioningImp.A_zimbraPrefFromAddress, getName());
  }

  public String getPrefFromDisplay()
  {
    return getAttr(ProvisioningImp.A_zimbraPrefFromDisplay, getDisplayName());
  }

  public boolean isPrefOutOfOfficeReplyEnabled()
  {
    return getBooleanAttr(ProvisioningImp.A_zimbraPrefOutOfOfficeReplyEnabled, false);
  }

  public String getPrefOutOfOfficeReply()
  {
    return getAttr(ProvisioningImp.A_zimbraPrefOutOfOfficeReply);
  }

  public boolean isPrefOutOfOfficeExternalReplyEnabled()
  {
    return getBooleanAttr(ProvisioningImp.A_zimbraPrefOutOfOfficeExternalReplyEnabled, false);
  }

  public String getPrefOutOfOfficeExternalReply()
  {
    return getAttr(ProvisioningImp.A_zimbraPrefOutOfOfficeExternalReply);
  }

  @Nullable
  public Date getPrefOutOfOfficeFromDate()
  {
    return getGeneralizedTimeAttr(ProvisioningImp.A_zimbraPrefOutOfOfficeFromDate);
  }

  @Nullable
  public Date getPrefOutOfOfficeUntilDate()
  {
    return getGeneralizedTimeAttr(ProvisioningImp.A_zimbraPrefOutOfOfficeUntilDate);
  }

  public boolean isPrefDeleteInviteOnReply()
  {
    return getBooleanAttr(ProvisioningImp.A_zimbraPrefDeleteInviteOnReply, true);
  }

  public boolean isFeatureMobileSyncEnabled()
  {
    return getBooleanAttr(ProvisioningImp.A_zimbraFeatureMobileSyncEnabled, false);
  }

  public boolean isMobilePolicyAllowNonProvisionableDevices()
  {
    return getBooleanAttr(ProvisioningImp.A_zimbraMobilePolicyAllowNonProvisionableDevices, true);
  }

  public boolean isMobilePolicyAllowPartialProvisioning()
  {
    return getBooleanAttr(ProvisioningImp.A_zimbraMobilePolicyAllowPartialProvisioning, true);
  }

  public boolean isMobileSmartForwardRFC822Enabled()
  {
    return getBooleanAttr(ProvisioningImp.A_zimbraMobileSmartForwardRFC822Enabled, false);
  }

  public long getMailQuota()
  {
    return getLongAttr(ProvisioningImp.A_zimbraMailQuota, 0L);
  }

  public long getDomainAdminMaxMailQuota()
  {
    return getLongAttr(ProvisioningImp.A_zimbraDomainAdminMaxMailQuota, -1L);
  }

  public String getAccountStatusAsString()
  {
    return getAttr(ProvisioningImp.A_zimbraAccountStatus, AccountStatus.ACCOUNT_STATUS_ACTIVE);
  }

  @Nullable
  public AccountStatus getAccountStatus()
  {
    return AccountStatus.fromString(getAccountStatusAsString());
  }

  /**
   * The account's status; a maintenance status of the domain overrides an active account.
   */
  public String getAccountStatus(Provisioning provisioning)
  {
    String status = getAccountStatusAsString();
    String domainName = getDomainName();
    Domain domain = domainName == null ? null : ProvisioningImp.sGetDomainByName(domainName);
    if (domain != null)
    {
      String domainStatus = domain.getAttr(ProvisioningImp.A_zimbraDomainStatus);
      if (domainStatus != null && !AccountStatus.ACCOUNT_STATUS_ACTIVE.equals(domainStatus)
        && AccountStatus.ACCOUNT_STATUS_ACTIVE.equals(status))
      {
        return domainStatus;
      }
    }
    return status;
  }

  public ICalendarTimezone getAccountTimeZone()
  {
    return ICalendarTimezone.getAccountTimeZone(this);
  }

  /**
   * Ids of the lists the account is a member of, also through nested lists.
   */
  public Set<String> getDistributionLists()
  {
    Set<String> ids = new LinkedHashSet<String>();
    for (DistributionList list : getDistributionLists(false, null))
    {
      ids.add(list.getId());
    }
    return ids;
  }

  public List<DistributionList> getDistributionLists(boolean directOnly, @Nullable Map<String, String> via)
  {
    return ProvisioningImp.sGetDistributionListsOf(getAllAddresses(), directOnly, via);
  }

  public String getSignatureId()
  {
    return getAttr(ProvisioningImp.A_zimbraSignatureId);
  }

  public void setSignatureId(String id)
  {
    setAttr(ProvisioningImp.A_zimbraSignatureId, id);
  }

  public void unsetSignatureId()
  {
    setAttr(ProvisioningImp.A_zimbraSignatureId, null);
  }

  // identities

  /**
   * The default identity (id = account id, from the account's own preferences) and the stored ones.
   */
  public List<Identity> getAllIdentities()
  {
    List<Identity> identities = new ArrayList<Identity>();
    Map<String, Object> attrs = new HashMap<String, Object>();
    attrs.put(ProvisioningImp.A_zimbraPrefIdentityId, getId());
    attrs.put(ProvisioningImp.A_zimbraPrefIdentityName, Identity.DEFAULT_IDENTITY_NAME);
    attrs.put(ProvisioningImp.A_zimbraPrefFromAddress, getPrefFromAddress());
    attrs.put(ProvisioningImp.A_zimbraPrefFromDisplay, getPrefFromDisplay());
    attrs.put(ProvisioningImp.A_zimbraPrefDefaultSignatureId, getAttr(ProvisioningImp.A_zimbraPrefDefaultSignatureId));
    identities.add(new Identity(this, Identity.DEFAULT_IDENTITY_NAME, attrs));
    synchronized (mIdentities)
    {
      identities.addAll(mIdentities.values());
    }
    return identities;
  }

  @Nullable
  public Identity getIdentityByName(String name)
  {
    for (Identity identity : getAllIdentities())
    {
      if (identity.getName().equalsIgnoreCase(name))
      {
        return identity;
      }
    }
    return null;
  }

  public Identity createIdentity(String name, Map<String, Object> attrs)
  {
    synchronized (mIdentities)
    {
      if (Identity.DEFAULT_IDENTITY_NAME.equalsIgnoreCase(name) || mIdentities.containsKey(name.toLowerCase()))
      {
        throw new AlreadyExistsException("identity " + name + " exists already in " + getName());
      }
      Map<String, Object> values = new HashMap<String, Object>(attrs);
      values.put(ProvisioningImp.A_zimbraPrefIdentityName, name);
      values.put(ProvisioningImp.A_zimbraPrefIdentityId, UUID.randomUUID().toString());
      values.put(ProvisioningImp.A_zimbraCreateTimestamp, ProvisioningImp.formatGeneralizedTime(new Date()));
      Identity identity = new Identity(this, name, values);
      mIdentities.put(name.toLowerCase(), identity);
      return identity;
    }
  }

  void modifyIdentity(String name, Map<String, ?> attrs)
  {
    if (Identity.DEFAULT_IDENTITY_NAME.equalsIgnoreCase(name))
    {
      Map<String, Object> own = new HashMap<String, Object>(attrs);
      own.remove(ProvisioningImp.A_zimbraPrefIdentityName);
      own.remove(ProvisioningImp.A_zimbraPrefIdentityId);
      modify(own);
      return;
    }
    synchronized (mIdentities)
    {
      Identity identity = mIdentities.get(name.toLowerCase());
      if (identity == null)
      {
        throw new ZimbraException("no such identity " + name + " in " + getName());
      }
      identity.applyModifications(attrs);
      String newName = identity.getAttr(ProvisioningImp.A_zimbraPrefIdentityName, name);
      if (!newName.equals(name))
      {
        mIdentities.remove(name.toLowerCase());
        identity.setName(newName);
        mIdentities.put(newName.toLowerCase(), identity);
      }
    }
  }

  // signatures

  public List<Signature> getAllSignatures()
  {
    synchronized (mSignatures)
    {
      return new ArrayList<Signature>(mSignatures.values());
    }
  }

  @Nullable
  public Signature getSignatureByName(String name)
  {
    for (Signature signature : getAllSignatures())
    {
      if (signature.getName().equalsIgnoreCase(name))
      {
        return signature;
      }
    }
    return null;
  }

  public Signature createSignature(String name, Map<String, Object> attrs)
  {
    if (getSignatureByName(name) != null)
    {
      throw new AlreadyExistsException("signature " + name + " exists already in " + getName());
    }
    Map<String, Object> values = new HashMap<String, Object>(attrs);
    values.put(ProvisioningImp.A_zimbraSignatureName, name);
    values.put(ProvisioningImp.A_zimbraSignatureId, UUID.randomUUID().toString());
    Signature signature = new Signature(this, name, values);
    synchronized (mSignatures)
    {
      mSignatures.put(signature.getId(), signature);
    }
    return signature;
  }

  public void modifySignature(String id, Map<String, Object> attrs)
  {
    Signature signature;
    synchronized (mSignatures)
    {
      signature = mSignatures.get(id);
    }
    if (signature == null)
    {
      throw new ZimbraException("no such signature " + id + " in " + getName());
    }
    Map<String, Object> values = new HashMap<String, Object>(attrs);
    values.remove(ProvisioningImp.A_zimbraSignatureId);
    signature.applyModifications(values);
    signature.setName(signature.getAttr(ProvisioningImp.A_zimbraSignatureName, signature.getName()));
  }

  // data sources

  public List<DataSource> getAllDataSources()
  {
    synchronized (mDataSources)
    {
      return new ArrayList<DataSource>(mDataSources.values());
    }
  }

  @Nullable
  public DataSource getDataSourceByName(String name)
  {
    for (DataSource dataSource : getAllDataSources())
    {
      if (dataSource.getName().equalsIgnoreCase(name))
      {
        return dataSource;
      }
    }
    return null;
  }

  @Nullable
  public DataSource getDataSourceById(String id)
  {
    synchronized (mDataSources)
    {
      return mDataSources.get(id);
    }
  }

  public DataSource createDataSource(DataSourceType type, String name, Map<String, Object> attrs, boolean passwdAlreadyEncrypted)
  {
    if (getDataSourceByName(name) != null)
    {
      throw new AlreadyExistsException("data source " + name + " exists already in " + getName());
    }
    String id = UUID.randomUUID().toString();
    Map<String, Object> values = new HashMap<String, Object>(attrs);
    values.put(ProvisioningImp.A_zimbraDataSourceName, name);
    values.put(ProvisioningImp.A_zimbraDataSourceId, id);
    values.put(ProvisioningImp.A_zimbraDataSourceType, type.name());
    values.put(ProvisioningImp.A_objectClass, type.getObjectClass());
    Object password = values.get(ProvisioningImp.A_zimbraDataSourcePassword);
    if (password instanceof String && !passwdAlreadyEncrypted)
    {
      values.put(ProvisioningImp.A_zimbraDataSourcePassword, DataSource.encryptData(id, (String) password));
    }
    DataSource dataSource = new DataSource(this, name, values);
    synchronized (mDataSources)
    {
      mDataSources.put(id, dataSource);
    }
    return dataSource;
  }

  public void modifyDataSource(String id, Map<String, Object> attrs)
  {
    DataSource dataSource = getDataSourceById(id);
    if (dataSource == null)
    {
      throw new ZimbraException("no such data source " + id + " in " + getName());
    }
    Map<String, Object> values = new HashMap<String, Object>(attrs);
    values.remove(ProvisioningImp.A_zimbraDataSourceId);
    dataSource.applyModifications(values);
    dataSource.setName(dataSource.getAttr(ProvisioningImp.A_zimbraDataSourceName, dataSource.getName()));
  }
}
