// Stand-in for the host mail server's API (org.openzal.zal): the provisioning kept in memory (static state, so every
// new ProvisioningImp() sees the same directory). This server is "localhost". Grants are kept as zimbraACE values
// "granteeId granteeType [modifier]right" on the target entry.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.exceptions.AlreadyExistsException;
import org.openzal.zal.exceptions.NoSuchAccountException;
import org.openzal.zal.exceptions.NoSuchCosException;
import org.openzal.zal.exceptions.NoSuchDomainException;
import org.openzal.zal.exceptions.NoSuchGrantException;
import org.openzal.zal.exceptions.NoSuchServerException;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.Filter;
import org.openzal.zal.provisioning.TargetType;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

public class ProvisioningImp implements Provisioning
{
  public static final String A_cn = "cn";
  public static final String A_company = "company";
  public static final String A_description = "description";
  public static final String A_displayName = "displayName";
  public static final String A_givenName = "givenName";
  public static final String A_mail = "mail";
  public static final String A_objectClass = "objectClass";
  public static final String A_sn = "sn";
  public static final String A_uid = "uid";
  public static final String A_userPassword = "userPassword";
  public static final String A_zimbraACE = "zimbraACE";
  public static final String A_zimbraAccountStatus = "zimbraAccountStatus";
  public static final String A_zimbraAdminAuthTokenLifetime = "zimbraAdminAuthTokenLifetime";
  public static final String A_zimbraAdminConsoleUIComponents = "zimbraAdminConsoleUIComponents";
  public static final String A_zimbraAdminPort = "zimbraAdminPort";
  public static final String A_zimbraAllowAnyFromAddress = "zimbraAllowAnyFromAddress";
  public static final String A_zimbraAllowFromAddress = "zimbraAllowFromAddress";
  public static final String A_zimbraAuthTokens = "zimbraAuthTokens";
  public static final String A_zimbraCOSId = "zimbraCOSId";
  public static final String A_zimbraCalResType = "zimbraCalResType";
  public static final String A_zimbraChildAccount = "zimbraChildAccount";
  public static final String A_zimbraChildVisibleAccount = "zimbraChildVisibleAccount";
  public static final String A_zimbraContactMaxNumEntries = "zimbraContactMaxNumEntries";
  public static final String A_zimbraCreateTimestamp = "zimbraCreateTimestamp";
  public static final String A_zimbraDataSourceEnabled = "zimbraDataSourceEnabled";
  public static final String A_zimbraDataSourceFolderId = "zimbraDataSourceFolderId";
  public static final String A_zimbraDataSourceId = "zimbraDataSourceId";
  public static final String A_zimbraDataSourceName = "zimbraDataSourceName";
  public static final String A_zimbraDataSourcePassword = "zimbraDataSourcePassword";
  public static final String A_zimbraDataSourceType = "zimbraDataSourceType";
  public static final String A_zimbraDefaultDomainName = "zimbraDefaultDomainName";
  public static final String A_zimbraDomainAdminMaxMailQuota = "zimbraDomainAdminMaxMailQuota";
  public static final String A_zimbraDomainAliasTargetId = "zimbraDomainAliasTargetId";
  public static final String A_zimbraDomainCOSMaxAccounts = "zimbraDomainCOSMaxAccounts";
  public static final String A_zimbraDomainDefaultCOSId = "zimbraDomainDefaultCOSId";
  public static final String A_zimbraDomainMaxAccounts = "zimbraDomainMaxAccounts";
  public static final String A_zimbraDomainName = "zimbraDomainName";
  public static final String A_zimbraDomainStatus = "zimbraDomainStatus";
  public static final String A_zimbraDomainType = "zimbraDomainType";
  public static final String A_zimbraFeatureMobileSyncEnabled = "zimbraFeatureMobileSyncEnabled";
  public static final String A_zimbraGalAccountId = "zimbraGalAccountId";
  public static final String A_zimbraGalLastSuccessfulSyncTimestamp = "zimbraGalLastSuccessfulSyncTimestamp";
  public static final String A_zimbraHideInGal = "zimbraHideInGal";
  public static final String A_zimbraHsmPolicy = "zimbraHsmPolicy";
  public static final String A_zimbraId = "zimbraId";
  public static final String A_zimbraInterceptAddress = "zimbraInterceptAddress";
  public static final String A_zimbraIsAdminAccount = "zimbraIsAdminAccount";
  public static final String A_zimbraIsDelegatedAdminAccount = "zimbraIsDelegatedAdminAccount";
  public static final String A_zimbraIsDomainAdminAccount = "zimbraIsDomainAdminAccount";
  public static final String A_zimbraIsExternalVirtualAccount = "zimbraIsExternalVirtualAccount";
  public static final String A_zimbraIsSystemAccount = "zimbraIsSystemAccount";
  public static final String A_zimbraIsSystemResource = "zimbraIsSystemResource";
  public static final String A_zimbraLastLogonTimestamp = "zimbraLastLogonTimestamp";
  public static final String A_zimbraMailAlias = "zimbraMailAlias";
  public static final String A_zimbraMailDeliveryAddress = "zimbraMailDeliveryAddress";
  public static final String A_zimbraMailDomainQuota = "zimbraMailDomainQuota";
  public static final String A_zimbraMailForwardingAddress = "zimbraMailForwardingAddress";
  public static final String A_zimbraMailHost = "zimbraMailHost";
  public static final String A_zimbraMailHostPool = "zimbraMailHostPool";
  public static final String A_zimbraMailOutgoingSieveScript = "zimbraMailOutgoingSieveScript";
  public static final String A_zimbraMailPort = "zimbraMailPort";
  public static final String A_zimbraMailQuota = "zimbraMailQuota";
  public static final String A_zimbraMailSignatureMaxLength = "zimbraMailSignatureMaxLength";
  public static final String A_zimbraMailTransport = "zimbraMailTransport";
  public static final String A_zimbraMobilePolicyAllowBluetooth = "zimbraMobilePolicyAllowBluetooth";
  public static final String A_zimbraMobilePolicyAllowBrowser = "zimbraMobilePolicyAllowBrowser";
  public static final String A_zimbraMobilePolicyAllowCamera = "zimbraMobilePolicyAllowCamera";
  public static final String A_zimbraMobilePolicyAllowConsumerEmail = "zimbraMobilePolicyAllowConsumerEmail";
  public static final String A_zimbraMobilePolicyAllowDesktopSync = "zimbraMobilePolicyAllowDesktopSync";
  public static final String A_zimbraMobilePolicyAllowHTMLEmail = "zimbraMobilePolicyAllowHTMLEmail";
  public static final String A_zimbraMobilePolicyAllowInternetSharing = "zimbraMobilePolicyAllowInternetSharing";
  public static final String A_zimbraMobilePolicyAllowIrDA = "zimbraMobilePolicyAllowIrDA";
  public static final String A_zimbraMobilePolicyAllowNonProvisionableDevices = "zimbraMobilePolicyAllowNonProvisionableDevices";
  public static final String A_zimbraMobilePolicyAllowPOPIMAPEmail = "zimbraMobilePolicyAllowPOPIMAPEmail";
  public static final String A_zimbraMobilePolicyAllowPartialProvisioning = "zimbraMobilePolicyAllowPartialProvisioning";
  public static final String A_zimbraMobilePolicyAllowRemoteDesktop = "zimbraMobilePolicyAllowRemoteDesktop";
  public static final String A_zimbraMobilePolicyAllowSMIMEEncryptionAlgorithmNegotiation = "zimbraMobilePolicyAllowSMIMEEncryptionAlgorithmNegotiation";
  public static final String A_zimbraMobilePolicyAllowSMIMESoftCerts = "zimbraMobilePolicyAllowSMIMESoftCerts";
  public static final String A_zimbraMobilePolicyAllowSimpleDevicePassword = "zimbraMobilePolicyAllowSimpleDevicePassword";
  public static final String A_zimbraMobilePolicyAllowStorageCard = "zimbraMobilePolicyAllowStorageCard";
  public static final String A_zimbraMobilePolicyAllowTextMessaging = "zimbraMobilePolicyAllowTextMessaging";
  public static final String A_zimbraMobilePolicyAllowUnsignedApplications = "zimbraMobilePolicyAllowUnsignedApplications";
  public static final String A_zimbraMobilePolicyAllowUnsignedInstallationPackages = "zimbraMobilePolicyAllowUnsignedInstallationPackages";
  public static final String A_zimbraMobilePolicyAllowWiFi = "zimbraMobilePolicyAllowWiFi";
  public static final String A_zimbraMobilePolicyAlphanumericDevicePasswordRequired = "zimbraMobilePolicyAlphanumericDevicePasswordRequired";
  public static final String A_zimbraMobilePolicyDevicePasswordExpiration = "zimbraMobilePolicyDevicePasswordExpiration";
  public static final String A_zimbraMobilePolicyDevicePasswordHistory = "zimbraMobilePolicyDevicePasswordHistory";
  public static final String A_zimbraMobilePolicyMaxCalendarAgeFilter = "zimbraMobilePolicyMaxCalendarAgeFilter";
  public static final String A_zimbraMobilePolicyMaxDevicePasswordFailedAttempts = "zimbraMobilePolicyMaxDevicePasswordFailedAttempts";
  public static final String A_zimbraMobilePolicyMaxEmailAgeFilter = "zimbraMobilePolicyMaxEmailAgeFilter";
  public static final String A_zimbraMobilePolicyMaxEmailBodyTruncationSize = "zimbraMobilePolicyMaxEmailBodyTruncationSize";
  public static final String A_zimbraMobilePolicyMaxEmailHTMLBodyTruncationSize = "zimbraMobilePolicyMaxEmailHTMLBodyTruncationSize";
  public static final String A_zimbraMobilePolicyMaxInactivityTimeDeviceLock = "zimbraMobilePolicyMaxInactivityTimeDeviceLock";
  public static final String A_zimbraMobilePolicyMinDevicePasswordComplexCharacters = "zimbraMobilePolicyMinDevicePasswordComplexCharacters";
  public static final String A_zimbraMobilePolicyMinDevicePasswordLength = "zimbraMobilePolicyMinDevicePasswordLength";
  public static final String A_zimbraMobilePolicyPasswordRecoveryEnabled = "zimbraMobilePolicyPasswordRecoveryEnabled";
  public static final String A_zimbraMobilePolicyRequireDeviceEncryption = "zimbraMobilePolicyRequireDeviceEncryption";
  public static final String A_zimbraMobilePolicyRequireEncryptedSMIMEMessages = "zimbraMobilePolicyRequireEncryptedSMIMEMessages";
  public static final String A_zimbraMobilePolicyRequireEncryptionSMIMEAlgorithm = "zimbraMobilePolicyRequireEncryptionSMIMEAlgorithm";
  public static final String A_zimbraMobilePolicyRequireManualSyncWhenRoaming = "zimbraMobilePolicyRequireManualSyncWhenRoaming";
  public static final String A_zimbraMobilePolicyRequireSignedSMIMEAlgorithm = "zimbraMobilePolicyRequireSignedSMIMEAlgorithm";
  public static final String A_zimbraMobilePolicyRequireSignedSMIMEMessages = "zimbraMobilePolicyRequireSignedSMIMEMessages";
  public static final String A_zimbraMobilePolicySuppressDeviceEncryption = "zimbraMobilePolicySuppressDeviceEncryption";
  public static final String A_zimbraMobileSmartForwardRFC822Enabled = "zimbraMobileSmartForwardRFC822Enabled";
  public static final String A_zimbraNotebookAccount = "zimbraNotebookAccount";
  public static final String A_zimbraNotes = "zimbraNotes";
  public static final String A_zimbraPasswordModifiedTime = "zimbraPasswordModifiedTime";
  public static final String A_zimbraPrefAllowAddressForDelegatedSender = "zimbraPrefAllowAddressForDelegatedSender";
  public static final String A_zimbraPrefChildVisibleAccount = "zimbraPrefChildVisibleAccount";
  public static final String A_zimbraPrefDefaultSignatureId = "zimbraPrefDefaultSignatureId";
  public static final String A_zimbraPrefDeleteInviteOnReply = "zimbraPrefDeleteInviteOnReply";
  public static final String A_zimbraPrefFromAddress = "zimbraPrefFromAddress";
  public static final String A_zimbraPrefFromDisplay = "zimbraPrefFromDisplay";
  public static final String A_zimbraPrefIdentityId = "zimbraPrefIdentityId";
  public static final String A_zimbraPrefIdentityName = "zimbraPrefIdentityName";
  public static final String A_zimbraPrefMailDefaultCharset = "zimbraPrefMailDefaultCharset";
  public static final String A_zimbraPrefOutOfOfficeExternalReply = "zimbraPrefOutOfOfficeExternalReply";
  public static final String A_zimbraPrefOutOfOfficeExternalReplyEnabled = "zimbraPrefOutOfOfficeExternalReplyEnabled";
  public static final String A_zimbraPrefOutOfOfficeFromDate = "zimbraPrefOutOfOfficeFromDate";
  public static final String A_zimbraPrefOutOfOfficeReply = "zimbraPrefOutOfOfficeReply";
  public static final String A_zimbraPrefOutOfOfficeReplyEnabled = "zimbraPrefOutOfOfficeReplyEnabled";
  public static final String A_zimbraPrefOutOfOfficeUntilDate = "zimbraPrefOutOfOfficeUntilDate";
  public static final String A_zimbraPrefTimeZoneId = "zimbraPrefTimeZoneId";
  public static final String A_zimbraPrefWhenInFolderIds = "zimbraPrefWhenInFolderIds";
  public static final String A_zimbraPublicServiceHostname = "zimbraPublicServiceHostname";
  public static final String A_zimbraServiceEnabled = "zimbraServiceEnabled";
  public static final String A_zimbraServiceHostname = "zimbraServiceHostname";
  public static final String A_zimbraServiceInstalled = "zimbraServiceInstalled";
  public static final String A_zimbraShareInfo = "zimbraShareInfo";
  public static final String A_zimbraSignatureId = "zimbraSignatureId";
  public static final String A_zimbraSignatureName = "zimbraSignatureName";
  public static final String A_zimbraSpamIsSpamAccount = "zimbraSpamIsSpamAccount";
  public static final String A_zimbraVersionCheckNotificationEmail = "zimbraVersionCheckNotificationEmail";
  public static final String A_zimbraXMPPEnabled = "zimbraXMPPEnabled";
  public static final String A_zimbraZimletDescription = "zimbraZimletDescription";
  public static final String A_zimbraZimletEnabled = "zimbraZimletEnabled";
  public static final String A_zimbraZimletPriority = "zimbraZimletPriority";
  public static final String A_zimbraZimletVersion = "zimbraZimletVersion";

  public static final String DEFAULT_COS_NAME               = "default";
  public static final String DEFAULT_EXTERNAL_COS_NAME      = "defaultExternal";
  public static final String DEFAULT_COS_ID                 = "e00428a1-0c00-11d9-836a-000d93afea2a";
  public static final int    DATASOURCE_PASSWORD_MAX_LENGTH = 128;
  public static final String SERVICE_MAILBOX                = "mailbox";
  public static final String LOCAL_SERVER_NAME              = "localhost";
  public static final String ZIMBRA_USER_NAME               = "zimbra";

  private static final Pattern sUuidPattern = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

  private static final Object                 sLock            = new Object();
  private static final List<Account>          sAccounts        = new ArrayList<Account>();
  private static final List<Domain>           sDomains         = new ArrayList<Domain>();
  private static final List<Cos>              sCos             = new ArrayList<Cos>();
  private static final List<Server>           sServers         = new ArrayList<Server>();
  private static final List<DistributionList> sLists           = new ArrayList<DistributionList>();
  private static final List<Zimlet>           sZimlets         = new ArrayList<Zimlet>();
  private static final List<UCService>        sUCServices      = new ArrayList<UCService>();
  private static final List<XMPPComponent>    sXMPPComponents  = new ArrayList<XMPPComponent>();
  private static final Config                 sConfig;
  private static final GlobalGrant            sGlobalGrant;
  private static final Account                sZimbraUser;

  static
  {
    sConfig = new Config(new HashMap<String, Object>());
    sGlobalGrant = new GlobalGrant("globalgrant", new HashMap<String, Object>());

    for (String cosName : new String[]{DEFAULT_COS_NAME, DEFAULT_EXTERNAL_COS_NAME})
    {
      Map<String, Object> cosAttrs = new HashMap<String, Object>();
      cosAttrs.put(A_zimbraId, cosName.equals(DEFAULT_COS_NAME) ? DEFAULT_COS_ID : nameBasedId("cos", cosName));
      cosAttrs.put(A_cn, cosName);
      cosAttrs.put(A_zimbraMailQuota, "0");
      cosAttrs.put(A_zimbraFeatureMobileSyncEnabled, "TRUE");
      cosAttrs.put(A_zimbraAccountStatus, AccountStatus.ACCOUNT_STATUS_ACTIVE);
      sCos.add(new Cos(cosName, cosAttrs));
    }

    Map<String, Object> serverAttrs = new HashMap<String, Object>();
    serverAttrs.put(A_zimbraId, nameBasedId("server", LOCAL_SERVER_NAME));
    serverAttrs.put(A_cn, LOCAL_SERVER_NAME);
    serverAttrs.put(A_zimbraServiceHostname, LOCAL_SERVER_NAME);
    serverAttrs.put(A_zimbraServiceEnabled, new String[]{SERVICE_MAILBOX, "service", "zimbra", "zimbraAdmin"});
    serverAttrs.put(A_zimbraServiceInstalled, new String[]{SERVICE_MAILBOX, "service", "zimbra", "zimbraAdmin"});
    serverAttrs.put(A_zimbraAdminPort, System.getProperty("zal.admin.port", "7071"));
    serverAttrs.put(A_zimbraMailPort, System.getProperty("zal.http.port", "7070"));
    sServers.add(new Server(LOCAL_SERVER_NAME, serverAttrs));

    Map<String, Object> userAttrs = new HashMap<String, Object>();
    userAttrs.put(A_zimbraId, nameBasedId("account", ZIMBRA_USER_NAME));
    userAttrs.put(A_uid, ZIMBRA_USER_NAME);
    userAttrs.put(A_cn, ZIMBRA_USER_NAME);
    userAttrs.put(A_zimbraIsAdminAccount, "TRUE");
    userAttrs.put(A_zimbraIsSystemAccount, "TRUE");
    userAttrs.put(A_zimbraMailHost, LOCAL_SERVER_NAME);
    sZimbraUser = new Account(ZIMBRA_USER_NAME, userAttrs);
  }

  public ProvisioningImp()
  {
  }

  /**
   * Zimbra gives a new server or domain a random UUID, but this stub derives the ids of its
   * built-in COS, server and zimbra account, and of every domain that is created without a
   * zimbraId, from the kind and the lower-cased name. The same name therefore always gets the same
   * id, including in a later run.
   */
  private static String nameBasedId(String kind, String name)
  {
    return UUID.nameUUIDFromBytes((kind + ":" + name.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8)).toString();
  }

  // dates as the directory writes them

  public static String formatGeneralizedTime(@NotNull Date date)
  {
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(date);
  }

  @Nullable
  public static Date parseGeneralizedTime(@Nullable String value)
  {
    if (value == null || value.isEmpty())
    {
      return null;
    }
    for (String pattern : new String[]{"yyyyMMddHHmmss'Z'", "yyyyMMddHHmmss.SSS'Z'"})
    {
      SimpleDateFormat format = new SimpleDateFormat(pattern);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      try
      {
        return format.parse(value);
      }
      catch (ParseException ignored)
      {
      }
    }
    return null;
  }

  // static lookups shared with the entries

  @Nullable
  private static <T extends Entry> T findById(List<T> entries, @Nullable String id)
  {
    if (id == null)
    {
      return null;
    }
    synchronized (sLock)
    {
      for (T entry : entries)
      {
        if (id.equalsIgnoreCase(entry.getId()))
        {
          return entry;
        }
      }
    }
    return null;
  }

  @Nullable
  private static <T extends Entry> T findByName(List<T> entries, @Nullable String name)
  {
    if (name == null)
    {
      return null;
    }
    synchronized (sLock)
    {
      for (T entry : entries)
      {
        if (name.equalsIgnoreCase(entry.getName()))
        {
          return entry;
        }
      }
    }
    return null;
  }

  @Nullable
  private static <T extends Entry> T findByAddress(List<T> entries, @Nullable String address)
  {
    T entry = findByName(entries, address);
    if (entry != null || address == null)
    {
      return entry;
    }
    synchronized (sLock)
    {
      for (T candidate : entries)
      {
        for (String alias : candidate.getMultiAttr(A_zimbraMailAlias))
        {
          if (alias.equalsIgnoreCase(address))
          {
            return candidate;
          }
        }
      }
    }
    return null;
  }

  private static <T> List<T> copy(List<T> entries)
  {
    synchronized (sLock)
    {
      return new ArrayList<T>(entries);
    }
  }

  @Nullable
  static Domain sGetDomainByName(String name)
  {
    return findByName(sDomains, name);
  }

  @Nullable
  static Cos sGetCosById(String id)
  {
    return findById(sCos, id);
  }

  @Nullable
  static Cos sGetCosByName(String name)
  {
    return findByName(sCos, name);
  }

  @Nullable
  static DistributionList sGetDistributionListByName(String name)
  {
    return findByAddress(sLists, name);
  }

  static List<Account> sGetAllAccounts(@NotNull Domain domain)
  {
    List<Account> accounts = new ArrayList<Account>();
    for (Account account : copy(sAccounts))
    {
      if (!(account instanceof CalendarResource) && domain.getName().equalsIgnoreCase(account.getDomainName()))
      {
        accounts.add(account);
      }
    }
    return accounts;
  }

  /**
   * The lists having one of the addresses as member; unless directOnly, also the lists containing those
   * lists. via (when given) maps each indirect list name to the list it was reached through.
   */
  static List<DistributionList> sGetDistributionListsOf(@NotNull Collection<String> addresses, boolean directOnly, @Nullable Map<String, String> via)
  {
    Map<String, DistributionList> found = new LinkedHashMap<String, DistributionList>();
    List<DistributionList> lists = copy(sLists);
    Set<String> lowerAddresses = new HashSet<String>();
    for (String address : addresses)
    {
      lowerAddresses.add(address.toLowerCase(Locale.ROOT));
    }
    for (DistributionList list : lists)
    {
      for (String member : list.getMembersSet())
      {
        if (lowerAddresses.contains(member.toLowerCase(Locale.ROOT)))
        {
          found.put(list.getId(), list);
          break;
        }
      }
    }
    if (!directOnly)
    {
      List<DistributionList> pending = new ArrayList<DistributionList>(found.values());
      while (!pending.isEmpty())
      {
        DistributionList inner = pending.remove(0);
        Set<String> innerAddresses = new HashSet<String>();
        innerAddresses.add(inner.getName().toLowerCase(Locale.ROOT));
        for (String alias : inner.getAliases())
        {
          innerAddresses.add(alias.toLowerCase(Locale.ROOT));
        }
        for (DistributionList outer : lists)
        {
          if (found.containsKey(outer.getId()))
          {
            continue;
          }
          for (String member : outer.getMembersSet())
          {
            if (innerAddresses.contains(member.toLowerCase(Locale.ROOT)))
            {
              found.put(outer.getId(), outer);
              pending.add(outer);
              if (via != null)
              {
                via.put(outer.getName(), inner.getName());
              }
              break;
            }
          }
        }
      }
    }
    return new ArrayList<DistributionList>(found.values());
  }

  /**
   * The address, and the same local part in every domain that is an alias of the address's domain (or,
   * when the address's domain is an alias, in its target and the target's other aliases).
   */
  static Collection<String> sGetWithDomainAliasesExpansion(@NotNull String address)
  {
    Set<String> addresses = new LinkedHashSet<String>();
    addresses.add(address);
    int at = address.indexOf('@');
    if (at < 0)
    {
      return addresses;
    }
    String localPart = address.substring(0, at);
    Domain domain = sGetDomainByName(address.substring(at + 1));
    if (domain == null)
    {
      return addresses;
    }
    Domain target = domain;
    String targetId = domain.getDomainAliasTargetId();
    if (targetId != null)
    {
      Domain aliasTarget = findById(sDomains, targetId);
      if (aliasTarget != null)
      {
        target = aliasTarget;
        addresses.add(localPart + "@" + target.getName());
      }
    }
    for (Domain candidate : copy(sDomains))
    {
      if (target.getId().equals(candidate.getDomainAliasTargetId()))
      {
        addresses.add(localPart + "@" + candidate.getName());
      }
    }
    return addresses;
  }

  static void sModifyAttrs(@NotNull Entry entry, @NotNull Map<String, ?> attrs)
  {
    if (entry instanceof Identity || entry instanceof Signature || entry instanceof DataSource)
    {
      entry.modify(attrs);
      return;
    }
    Object newId = attrs.get(A_zimbraId);
    if (newId != null && entry.getId() != null && !Entry.toStrings(newId).equals(Collections.singletonList(entry.getId())))
    {
      throw new ZimbraException("attribute " + A_zimbraId + " is immutable");
    }
    synchronized (sLock)
    {
      entry.applyModifications(attrs);
      if (attrs.containsKey(A_userPassword))
      {
        entry.applyModifications(Collections.singletonMap(A_zimbraPasswordModifiedTime, formatGeneralizedTime(new Date())));
      }
    }
  }

  static void sAddAlias(@NotNull Entry entry, @NotNull String alias)
  {
    int at = alias.indexOf('@');
    if (at < 0)
    {
      throw new ZimbraException("invalid alias " + alias);
    }
    if (sGetDomainByName(alias.substring(at + 1)) == null)
    {
      throw new NoSuchDomainException("no such domain " + alias.substring(at + 1));
    }
    synchronized (sLock)
    {
      if (findByAddress(sAccounts, alias) != null || findByAddress(sLists, alias) != null)
      {
        throw new AlreadyExistsException("address " + alias + " is in use");
      }
      Map<String, Object> attrs = new HashMap<String, Object>();
      attrs.put("+" + A_zimbraMailAlias, alias);
      attrs.put("+" + A_mail, alias);
      entry.applyModifications(attrs);
    }
  }

  // authentication (used by the stand-in's SOAP/HTTP side)

  /**
   * True when the account is active and the password is the one it holds (attribute userPassword).
   */
  public boolean authenticate(@NotNull Account account, @Nullable String password)
  {
    // The password is checked by plain string equality plus an active-status test. Zimbra instead
    // verifies it against the salted hash it keeps in userPassword and can also apply a lockout
    // policy.
    String stored = account.getAttr(A_userPassword);
    return password != null && stored != null && stored.equals(password)
      && AccountStatus.ACCOUNT_STATUS_ACTIVE.equals(account.getAccountStatusAsString());
  }

  // lookups

  @Override
  @Nullable
  public Account getAccountById(String id)
  {
    if (id != null && id.equalsIgnoreCase(sZimbraUser.getId()))
    {
      return sZimbraUser;
    }
    return findById(sAccounts, id);
  }

  @Override
  @Nullable
  public Account getAccountByName(String name)
  {
    if (name == null)
    {
      return null;
    }
    if (ZIMBRA_USER_NAME.equalsIgnoreCase(name))
    {
      return sZimbraUser;
    }
    if (!name.contains("@"))
    {
      String defaultDomain = sConfig.getAttr(A_zimbraDefaultDomainName);
      if (defaultDomain == null)
      {
        return null;
      }
      name = name + "@" + defaultDomain;
    }
    return findByAddress(sAccounts, name);
  }

  /**
   * Accepts an account id or an item id "accountId/itemId".
   */
  @Override
  @Nullable
  public Account getAccountByAccountIdOrItemId(String id)
  {
    if (id == null)
    {
      return null;
    }
    int slash = id.indexOf('/');
    return getAccountById(slash < 0 ? id : id.substring(0, slash));
  }

  @Override
  @NotNull
  public Account assertAccountById(String id)
  {
    Account account = getAccountById(id);
    if (account == null)
    {
      throw new NoSuchAccountException("no such account " + id);
    }
    return account;
  }

  @Override
  @NotNull
  public Account assertAccountByName(String name)
  {
    Account account = getAccountByName(name);
    if (account == null)
    {
      throw new NoSuchAccountException("no such account " + name);
    }
    return account;
  }

  @Override
  @Nullable
  public Domain getDomainById(String id)
  {
    return findById(sDomains, id);
  }

  @Override
  @Nullable
  public Domain getDomainByName(String name)
  {
    return sGetDomainByName(name);
  }

  @Override
  @NotNull
  public Domain assertDomainById(String id)
  {
    Domain domain = getDomainById(id);
    if (domain == null)
    {
      throw new NoSuchDomainException("no such domain " + id);
    }
    return domain;
  }

  @Override
  @NotNull
  public Domain assertDomainByName(String name)
  {
    Domain domain = getDomainByName(name);
    if (domain == null)
    {
      throw new NoSuchDomainException("no such domain " + name);
    }
    return domain;
  }

  @Override
  @Nullable
  public Domain getDomain(Account account)
  {
    String domainName = account.getDomainName();
    return domainName == null ? null : getDomainByName(domainName);
  }

  @Override
  @Nullable
  public Cos getCosById(String id)
  {
    return sGetCosById(id);
  }

  @Override
  @Nullable
  public Cos getCosByName(String name)
  {
    return sGetCosByName(name);
  }

  @Override
  @Nullable
  public DistributionList getDistributionListById(String id)
  {
    return findById(sLists, id);
  }

  @Override
  @Nullable
  public DistributionList getDistributionListByName(String name)
  {
    return sGetDistributionListByName(name);
  }

  @Override
  @NotNull
  public DistributionList assertDistributionListById(String id)
  {
    DistributionList list = getDistributionListById(id);
    if (list == null)
    {
      throw new ZimbraException("no such distribution list " + id);
    }
    return list;
  }

  @Override
  @Nullable
  public Server getServerById(String id)
  {
    return findById(sServers, id);
  }

  @Override
  @Nullable
  public Server getServer(Account account)
  {
    return findByName(sServers, account.getMailHost());
  }

  @Override
  @NotNull
  public Server getLocalServer()
  {
    Server server = findByName(sServers, LOCAL_SERVER_NAME);
    if (server == null)
    {
      throw new NoSuchServerException("no such server " + LOCAL_SERVER_NAME);
    }
    return server;
  }

  @Override
  @Nullable
  public Zimlet getZimlet(String name)
  {
    return findByName(sZimlets, name);
  }

  @Override
  @NotNull
  public Zimlet assertZimlet(String name)
  {
    Zimlet zimlet = getZimlet(name);
    if (zimlet == null)
    {
      throw new ZimbraException("no such zimlet " + name);
    }
    return zimlet;
  }

  @Override
  @NotNull
  public Config getConfig()
  {
    return sConfig;
  }

  @Override
  @NotNull
  public GlobalGrant getGlobalGrant()
  {
    return sGlobalGrant;
  }

  @Override
  @NotNull
  public Account getZimbraUser()
  {
    return sZimbraUser;
  }

  @Override
  public boolean onLocalServer(Account account)
  {
    return LOCAL_SERVER_NAME.equalsIgnoreCase(account.getMailHost());
  }

  @Override
  public boolean isValidUid(String uid)
  {
    return uid != null && sUuidPattern.matcher(uid).matches();
  }

  @Override
  @NotNull
  public OperationContext createZContext()
  {
    return new OperationContext(sZimbraUser, true);
  }

  // listings

  @Override
  public List<Domain> getAllDomains()
  {
    return copy(sDomains);
  }

  @Override
  public List<Account> getAllAccounts(Domain domain)
  {
    return sGetAllAccounts(domain);
  }

  @Override
  public List<CalendarResource> getAllCalendarResources(Domain domain)
  {
    List<CalendarResource> resources = new ArrayList<CalendarResource>();
    for (Account account : copy(sAccounts))
    {
      if (account instanceof CalendarResource && domain.getName().equalsIgnoreCase(account.getDomainName()))
      {
        resources.add((CalendarResource) account);
      }
    }
    return resources;
  }

  @Override
  public List<Account> getAllAdminAccounts()
  {
    List<Account> admins = new ArrayList<Account>();
    for (Account account : copy(sAccounts))
    {
      if (account.isIsAdminAccount())
      {
        admins.add(account);
      }
    }
    return admins;
  }

  @Override
  public List<Account> getAllDelegatedAdminAccounts()
  {
    List<Account> admins = new ArrayList<Account>();
    for (Account account : copy(sAccounts))
    {
      if (account.isIsDelegatedAdminAccount())
      {
        admins.add(account);
      }
    }
    return admins;
  }

  @Override
  public List<Cos> getAllCos()
  {
    return copy(sCos);
  }

  @Override
  public List<DistributionList> getAllDistributionLists(Domain domain)
  {
    List<DistributionList> lists = new ArrayList<DistributionList>();
    for (DistributionList list : copy(sLists))
    {
      if (list.getName().toLowerCase(Locale.ROOT).endsWith("@" + domain.getName().toLowerCase(Locale.ROOT)))
      {
        lists.add(list);
      }
    }
    return lists;
  }

  @Override
  public List<Server> getAllServers()
  {
    return copy(sServers);
  }

  @Override
  public List<Server> getAllServers(String service)
  {
    List<Server> servers = new ArrayList<Server>();
    for (Server server : copy(sServers))
    {
      if (server.getServiceEnabled().contains(service))
      {
        servers.add(server);
      }
    }
    return servers;
  }

  @Override
  public List<UCService> getAllUCServices()
  {
    return copy(sUCServices);
  }

  @Override
  public List<XMPPComponent> getAllXMPPComponents()
  {
    return copy(sXMPPComponents);
  }

  @Override
  public List<Zimlet> listAllZimlets()
  {
    return copy(sZimlets);
  }

  @Override
  public Collection<String> getGroupMembers(String groupName)
  {
    DistributionList list = getDistributionListByName(groupName);
    if (list == null)
    {
      throw new ZimbraException("no such distribution list " + groupName);
    }
    return list.getAllMembersSet();
  }

  private static boolean isCountable(Account account)
  {
    return !(account instanceof CalendarResource) && !account.isIsSystemResource() && !account.isIsSystemAccount()
      && !account.isIsExternalVirtualAccount();
  }

  @Override
  public CountAccountResult countAccount(Domain domain)
  {
    Map<String, Long> counts = new LinkedHashMap<String, Long>();
    Map<String, String> names = new HashMap<String, String>();
    for (Account account : sGetAllAccounts(domain))
    {
      if (!isCountable(account))
      {
        continue;
      }
      Cos cos = account.getCOS();
      String cosId = cos == null ? "" : cos.getId();
      names.put(cosId, cos == null ? "" : cos.getName());
      Long count = counts.get(cosId);
      counts.put(cosId, count == null ? 1L : count + 1L);
    }
    CountAccountResult result = new CountAccountResult();
    for (Map.Entry<String, Long> entry : counts.entrySet())
    {
      result.add(new CountAccountByCos(entry.getKey(), names.get(entry.getKey()), entry.getValue()));
    }
    return result;
  }

  @Override
  public long getAccountsOnCos(Domain domain, Cos cos)
  {
    long count = 0;
    for (Account account : sGetAllAccounts(domain))
    {
      Cos accountCos = account.getCOS();
      if (isCountable(account) && accountCos != null && accountCos.getId().equals(cos.getId()))
      {
        count++;
      }
    }
    return count;
  }

  /**
   * From the domain's zimbraDomainCOSMaxAccounts values "cosId:max"; -1 when the COS has no limit there.
   */
  @Override
  public long getMaxAccountsOnCos(Domain domain, Cos cos)
  {
    for (String value : domain.getDomainCOSMaxAccounts())
    {
      int colon = value.lastIndexOf(':');
      if (colon > 0 && value.substring(0, colon).equals(cos.getId()))
      {
        try
        {
          return Long.parseLong(value.substring(colon + 1).trim());
        }
        catch (NumberFormatException e)
        {
          throw new ZimbraException("invalid " + A_zimbraDomainCOSMaxAccounts + " value " + value, e);
        }
      }
    }
    return -1L;
  }

  /**
   * Accounts, calendar resources and lists of the account's domain that are not hidden from the address
   * list, whose addresses or names contain the query (a "*" matches anything); sorted by address.
   */
  @Override
  public GalSearchResult galSearch(Account account, String query, int offset, int limit)
  {
    Domain domain = getDomain(account);
    String needle = query == null ? "" : query.replace("*", "").trim().toLowerCase(Locale.ROOT);
    List<Entry> candidates = new ArrayList<Entry>();
    if (domain != null)
    {
      for (Account candidate : copy(sAccounts))
      {
        if (domain.getName().equalsIgnoreCase(candidate.getDomainName())
          && !candidate.getBooleanAttr(A_zimbraHideInGal, false) && !candidate.isIsSystemResource() && !candidate.isIsSystemAccount())
        {
          candidates.add(candidate);
        }
      }
      for (DistributionList list : getAllDistributionLists(domain))
      {
        if (!list.getBooleanAttr(A_zimbraHideInGal, false))
        {
          candidates.add(list);
        }
      }
    }
    Collections.sort(candidates, new Comparator<Entry>()
    {
      @Override
      public int compare(Entry a, Entry b)
      {
        return a.getName().compareToIgnoreCase(b.getName());
      }
    });

    List<GalSearchResult.GalContact> contacts = new ArrayList<GalSearchResult.GalContact>();
    int matched = 0;
    for (Entry candidate : candidates)
    {
      Map<String, Object> attrs = galAttrs(candidate);
      if (!needle.isEmpty() && !galMatches(attrs, needle))
      {
        continue;
      }
      if (matched++ < offset)
      {
        continue;
      }
      if (limit > 0 && contacts.size() >= limit)
      {
        break;
      }
      contacts.add(new GalSearchResult.GalContact(attrs));
    }
    return new GalSearchResult(contacts);
  }

  private static Map<String, Object> galAttrs(Entry entry)
  {
    Map<String, Object> attrs = new HashMap<String, Object>();
    attrs.put(A_zimbraId, entry.getId());
    attrs.put("email", entry.getName());
    int n = 2;
    for (String alias : entry.getMultiAttr(A_zimbraMailAlias))
    {
      attrs.put("email" + n++, alias);
    }
    String fullName = entry.getAttr(A_displayName, entry.getAttr(A_cn));
    if (fullName != null)
    {
      attrs.put("fullName", fullName);
    }
    if (entry.getAttr(A_givenName) != null)
    {
      attrs.put("firstName", entry.getAttr(A_givenName));
    }
    if (entry.getAttr(A_sn) != null)
    {
      attrs.put("lastName", entry.getAttr(A_sn));
    }
    if (entry.getAttr(A_company) != null)
    {
      attrs.put("company", entry.getAttr(A_company));
    }
    attrs.put("type", entry instanceof DistributionList ? "group" : entry instanceof CalendarResource ? "resource" : "account");
    return attrs;
  }

  private static boolean galMatches(Map<String, Object> attrs, String needle)
  {
    for (Map.Entry<String, Object> entry : attrs.entrySet())
    {
      if (entry.getKey().equals(A_zimbraId) || entry.getKey().equals("type"))
      {
        continue;
      }
      for (String value : Entry.toStrings(entry.getValue()))
      {
        if (value.toLowerCase(Locale.ROOT).contains(needle))
        {
          return true;
        }
      }
    }
    return false;
  }

  // visits

  @Override
  public void visitAllAccounts(SimpleVisitor<Account> visitor)
  {
    for (Account account : copy(sAccounts))
    {
      visitor.visit(account);
    }
  }

  @Override
  public void visitAllLocalAccountsNoDefaults(SimpleVisitor<Account> visitor)
  {
    for (Account account : copy(sAccounts))
    {
      if (onLocalServer(account))
      {
        visitor.visit(account);
      }
    }
  }

  @Override
  public void visitAllLocalAccountsSlow(SimpleVisitor<Account> visitor, Filter<Account> filter)
  {
    for (Account account : copy(sAccounts))
    {
      if (onLocalServer(account) && !filter.filterOut(account))
      {
        visitor.visit(account);
      }
    }
  }

  @Override
  public void visitAccountByIdNoDefaults(SimpleVisitor<Account> visitor, ZimbraId accountId)
  {
    Account account = getAccountById(accountId.getId());
    if (account != null)
    {
      visitor.visit(account);
    }
  }

  @Override
  public void visitAllDomains(SimpleVisitor<Domain> visitor)
  {
    for (Domain domain : copy(sDomains))
    {
      visitor.visit(domain);
    }
  }

  @Override
  public void visitDomain(SimpleVisitor<Account> visitor, Domain domain)
  {
    for (Account account : copy(sAccounts))
    {
      if (domain.getName().equalsIgnoreCase(account.getDomainName()))
      {
        visitor.visit(account);
      }
    }
  }

  // changes

  @NotNull
  private static Domain domainOfNewAddress(String name)
  {
    int at = name == null ? -1 : name.indexOf('@');
    if (at <= 0 || at == name.length() - 1)
    {
      throw new ZimbraException("invalid address " + name);
    }
    Domain domain = sGetDomainByName(name.substring(at + 1));
    if (domain == null)
    {
      throw new NoSuchDomainException("no such domain " + name.substring(at + 1));
    }
    return domain;
  }

  private static Map<String, Object> newAccountAttrs(String name, @Nullable String password, Map<String, Object> attrs)
  {
    Map<String, Object> values = new HashMap<String, Object>(attrs);
    String localPart = name.substring(0, name.indexOf('@'));
    if (!values.containsKey(A_zimbraId))
    {
      values.put(A_zimbraId, UUID.randomUUID().toString());
    }
    putIfMissing(values, A_uid, localPart);
    putIfMissing(values, A_cn, localPart);
    putIfMissing(values, A_mail, name);
    putIfMissing(values, A_zimbraMailDeliveryAddress, name);
    putIfMissing(values, A_zimbraMailHost, LOCAL_SERVER_NAME);
    putIfMissing(values, A_zimbraAccountStatus, AccountStatus.ACCOUNT_STATUS_ACTIVE);
    putIfMissing(values, A_zimbraCreateTimestamp, formatGeneralizedTime(new Date()));
    if (password != null)
    {
      // The password is stored exactly as given, whereas Zimbra stores a salted hash in
      // userPassword. authenticate relies on this plain form.
      values.put(A_userPassword, password);
      values.put(A_zimbraPasswordModifiedTime, formatGeneralizedTime(new Date()));
    }
    return values;
  }

  private static void putIfMissing(Map<String, Object> values, String name, Object value)
  {
    if (values.get(name) == null)
    {
      values.put(name, value);
    }
  }

  private static void checkNewAddress(String name, @Nullable String id)
  {
    if (findByAddress(sAccounts, name) != null || findByAddress(sLists, name) != null || ZIMBRA_USER_NAME.equalsIgnoreCase(name))
    {
      throw new AlreadyExistsException("address " + name + " is in use");
    }
    if (id != null && (findById(sAccounts, id) != null || findById(sLists, id) != null))
    {
      throw new AlreadyExistsException("id " + id + " is in use");
    }
  }

  private static void checkCosReference(Map<String, Object> attrs)
  {
    Object cosId = attrs.get(A_zimbraCOSId);
    if (cosId instanceof String && !((String) cosId).isEmpty() && sGetCosById((String) cosId) == null)
    {
      throw new NoSuchCosException("no such cos " + cosId);
    }
  }

  @Override
  public Account createAccount(String name, @Nullable String password, Map<String, Object> attrs)
  {
    Domain domain = domainOfNewAddress(name);
    checkCosReference(attrs);
    Map<String, Object> values = newAccountAttrs(name, password, attrs);
    putIfMissing(values, A_objectClass, "zimbraAccount");
    synchronized (sLock)
    {
      checkNewAddress(name, (String) values.get(A_zimbraId));
      if (domain.getDomainMaxAccounts() >= 0 && sGetAllAccounts(domain).size() >= domain.getDomainMaxAccounts())
      {
        throw new ZimbraException("too many accounts in domain " + domain.getName());
      }
      Account account = new Account(name.toLowerCase(Locale.ROOT), values);
      sAccounts.add(account);
      return account;
    }
  }

  @Override
  public CalendarResource createCalendarResource(String name, @Nullable String password, Map<String, Object> attrs)
  {
    domainOfNewAddress(name);
    checkCosReference(attrs);
    Map<String, Object> values = newAccountAttrs(name, password, attrs);
    putIfMissing(values, A_objectClass, "zimbraCalendarResource");
    synchronized (sLock)
    {
      checkNewAddress(name, (String) values.get(A_zimbraId));
      CalendarResource resource = new CalendarResource(name.toLowerCase(Locale.ROOT), values);
      sAccounts.add(resource);
      return resource;
    }
  }

  @Override
  public Domain createDomain(String name, Map<String, Object> attrs)
  {
    if (name == null || name.isEmpty() || name.contains("@"))
    {
      throw new ZimbraException("invalid domain name " + name);
    }
    Map<String, Object> values = new HashMap<String, Object>(attrs);
    putIfMissing(values, A_zimbraId, nameBasedId("domain", name));
    putIfMissing(values, A_zimbraDomainName, name.toLowerCase(Locale.ROOT));
    putIfMissing(values, A_zimbraDomainType, "local");
    putIfMissing(values, A_zimbraDomainStatus, AccountStatus.ACCOUNT_STATUS_ACTIVE);
    putIfMissing(values, A_zimbraCreateTimestamp, formatGeneralizedTime(new Date()));
    synchronized (sLock)
    {
      if (sGetDomainByName(name) != null || findById(sDomains, (String) values.get(A_zimbraId)) != null)
      {
        throw new AlreadyExistsException("domain " + name + " exists already");
      }
      Domain domain = new Domain(name.toLowerCase(Locale.ROOT), values);
      sDomains.add(domain);
      if (sConfig.getAttr(A_zimbraDefaultDomainName) == null)
      {
        sConfig.applyModifications(Collections.singletonMap(A_zimbraDefaultDomainName, domain.getName()));
      }
      return domain;
    }
  }

  @Override
  public Cos createCos(String name, Map<String, Object> attrs)
  {
    Map<String, Object> values = new HashMap<String, Object>(attrs);
    putIfMissing(values, A_zimbraId, UUID.randomUUID().toString());
    putIfMissing(values, A_cn, name);
    synchronized (sLock)
    {
      if (sGetCosByName(name) != null || sGetCosById((String) values.get(A_zimbraId)) != null)
      {
        throw new AlreadyExistsException("cos " + name + " exists already");
      }
      Cos cos = new Cos(name, values);
      sCos.add(cos);
      return cos;
    }
  }

  @Override
  public DistributionList createDistributionList(String name, Map<String, Object> attrs)
  {
    domainOfNewAddress(name);
    Map<String, Object> values = new HashMap<String, Object>(attrs);
    putIfMissing(values, A_zimbraId, UUID.randomUUID().toString());
    putIfMissing(values, A_mail, name);
    putIfMissing(values, A_uid, name.substring(0, name.indexOf('@')));
    putIfMissing(values, A_zimbraCreateTimestamp, formatGeneralizedTime(new Date()));
    synchronized (sLock)
    {
      checkNewAddress(name, (String) values.get(A_zimbraId));
      DistributionList list = new DistributionList(name.toLowerCase(Locale.ROOT), values);
      sLists.add(list);
      return list;
    }
  }

  /**
   * Removes the account (or calendar resource) and deletes its mailbox, which tells the mailbox listeners
   * (the stand-in host's DeleteAccountRequest).
   */
  public void deleteAccount(@NotNull Account account)
  {
    synchronized (sLock)
    {
      Account stored = findById(sAccounts, account.getId());
      if (stored == null)
      {
        throw new NoSuchAccountException(account.getName());
      }
      sAccounts.remove(stored);
    }
    new MailboxManagerImp().deleteMailbox(account.getId());
  }

  /**
   * Removes the class of service; the default ones stay (the stand-in host's DeleteCosRequest).
   */
  public void deleteCos(@NotNull Cos cos)
  {
    if (cos.getName().equals(DEFAULT_COS_NAME) || cos.getName().equals(DEFAULT_EXTERNAL_COS_NAME))
    {
      throw new ZimbraException("cannot delete the default cos " + cos.getName());
    }
    synchronized (sLock)
    {
      Cos stored = findById(sCos, cos.getId());
      if (stored == null)
      {
        throw new NoSuchCosException(cos.getName());
      }
      sCos.remove(stored);
    }
  }

  @Override
  public void modifyAttrs(Entry entry, Map<String, ?> attrs)
  {
    sModifyAttrs(entry, attrs);
  }

  @Override
  public void modifyIdentity(Account account, String identityName, Map<String, Object> attrs)
  {
    account.modifyIdentity(identityName, attrs);
  }

  private static long zimletPriority(Zimlet zimlet)
  {
    return zimlet.getLongAttr(A_zimbraZimletPriority, Long.MAX_VALUE);
  }

  /**
   * Moves the zimlet to the given place of the priority order and numbers all zimlets again from 0.
   */
  @Override
  public void setZimletPriority(String zimletName, int priority)
  {
    synchronized (sLock)
    {
      Zimlet zimlet = assertZimlet(zimletName);
      List<Zimlet> ordered = new ArrayList<Zimlet>(sZimlets);
      Collections.sort(ordered, new Comparator<Zimlet>()
      {
        @Override
        public int compare(Zimlet a, Zimlet b)
        {
          return Long.compare(zimletPriority(a), zimletPriority(b));
        }
      });
      ordered.remove(zimlet);
      ordered.add(Math.max(0, Math.min(priority, ordered.size())), zimlet);
      for (int i = 0; i < ordered.size(); i++)
      {
        ordered.get(i).applyModifications(Collections.singletonMap(A_zimbraZimletPriority, String.valueOf(i)));
      }
    }
  }

  /**
   * Creates the zimlet entry named in the zimlet file, or updates its version and description; a new
   * zimlet is enabled and comes last in the priority order.
   */
  @Override
  public void deployZimlet(ZimletFile zimletFile)
  {
    Map<String, Object> attrs = new HashMap<String, Object>();
    attrs.put(A_zimbraZimletVersion, zimletFile.getZimletVersion());
    attrs.put(A_zimbraZimletDescription, zimletFile.getZimletDescription());
    synchronized (sLock)
    {
      Zimlet zimlet = getZimlet(zimletFile.getZimletName());
      if (zimlet != null)
      {
        zimlet.applyModifications(attrs);
        return;
      }
      attrs.put(A_zimbraId, UUID.randomUUID().toString());
      attrs.put(A_cn, zimletFile.getZimletName());
      attrs.put(A_zimbraZimletEnabled, "TRUE");
      attrs.put(A_zimbraZimletPriority, String.valueOf(sZimlets.size()));
      sZimlets.add(new Zimlet(zimletFile.getZimletName(), attrs));
    }
  }

  /**
   * The stand-in keeps no copies of the entries (every lookup reads the one in-memory directory), so
   * a flush has nothing to drop; the type and entries are only checked.
   */
  @Override
  public void flushCache(CacheEntryType type, @Nullable Collection<CacheEntry> entries)
  {
    if (type == null)
    {
      throw new ZimbraException("missing cache entry type");
    }
  }

  @Override
  public void invalidateAllCache()
  {
    flushCache(CacheEntryType.account, null);
  }

  // rights

  private static String targetTypeOf(Entry entry)
  {
    if (entry instanceof CalendarResource)
    {
      return "calresource";
    }
    if (entry instanceof Account)
    {
      return "account";
    }
    if (entry instanceof DistributionList)
    {
      return "dl";
    }
    if (entry instanceof GlobalGrant)
    {
      return "global";
    }
    if (entry instanceof Config)
    {
      return "config";
    }
    return entry.getEntryType().getName();
  }

  @NotNull
  private Entry resolveTarget(@NotNull String targetType, @Nullable Targetby targetBy, @Nullable String target)
  {
    String type = targetType.toLowerCase(Locale.ROOT);
    if (type.equals("global"))
    {
      return sGlobalGrant;
    }
    if (type.equals("config"))
    {
      return sConfig;
    }
    if (target == null)
    {
      throw new ZimbraException("missing target of type " + targetType);
    }
    boolean byName = targetBy != null ? targetBy == Targetby.name : !isValidUid(target);
    Entry entry;
    if (type.equals("account") || type.equals("calresource"))
    {
      entry = byName ? getAccountByName(target) : getAccountById(target);
      if (entry == null)
      {
        throw new NoSuchAccountException("no such account " + target);
      }
    }
    else if (type.equals("dl") || type.equals("group"))
    {
      entry = byName ? getDistributionListByName(target) : getDistributionListById(target);
    }
    else if (type.equals("domain"))
    {
      entry = byName ? getDomainByName(target) : getDomainById(target);
      if (entry == null)
      {
        throw new NoSuchDomainException("no such domain " + target);
      }
    }
    else if (type.equals("cos"))
    {
      entry = byName ? getCosByName(target) : getCosById(target);
      if (entry == null)
      {
        throw new NoSuchCosException("no such cos " + target);
      }
    }
    else if (type.equals("server"))
    {
      entry = byName ? findByName(sServers, target) : getServerById(target);
      if (entry == null)
      {
        throw new NoSuchServerException("no such server " + target);
      }
    }
    else if (type.equals("zimlet"))
    {
      entry = byName ? getZimlet(target) : findById(sZimlets, target);
    }
    else if (type.equals("xmppcomponent"))
    {
      entry = byName ? findByName(sXMPPComponents, target) : findById(sXMPPComponents, target);
    }
    else if (type.equals("ucservice"))
    {
      entry = byName ? findByName(sUCServices, target) : findById(sUCServices, target);
    }
    else
    {
      throw new ZimbraException("invalid target type " + targetType);
    }
    if (entry == null)
    {
      throw new ZimbraException("no such " + targetType + " " + target);
    }
    return entry;
  }

  /**
   * The id of a grantee given by id or by name; user, group and domain grantees named by name must exist.
   */
  @NotNull
  private String resolveGranteeId(@NotNull String granteeType, @Nullable GrantedBy granteeBy, @Nullable String grantee)
  {
    if (grantee == null)
    {
      return granteeType;
    }
    boolean byName = granteeBy != null ? granteeBy == GrantedBy.name : !isValidUid(grantee);
    if (!byName)
    {
      return grantee;
    }
    Entry entry;
    if (granteeType.equals("usr"))
    {
      entry = getAccountByName(grantee);
      if (entry == null)
      {
        throw new NoSuchAccountException("no such account " + grantee);
      }
    }
    else if (granteeType.equals("grp"))
    {
      entry = getDistributionListByName(grantee);
      if (entry == null)
      {
        throw new ZimbraException("no such distribution list " + grantee);
      }
    }
    else if (granteeType.equals("dom"))
    {
      entry = getDomainByName(grantee);
      if (entry == null)
      {
        throw new NoSuchDomainException("no such domain " + grantee);
      }
    }
    else
    {
      return grantee;
    }
    return entry.getId();
  }

  private static String[] splitModifier(@NotNull String right)
  {
    if (!right.isEmpty() && "+-*".indexOf(right.charAt(0)) >= 0)
    {
      return new String[]{right.substring(0, 1), right.substring(1)};
    }
    return new String[]{"", right};
  }

  @Override
  @Nullable
  public String getGranteeName(String granteeId, String granteeType)
  {
    Entry entry = null;
    if ("usr".equals(granteeType))
    {
      entry = getAccountById(granteeId);
    }
    else if ("grp".equals(granteeType))
    {
      entry = getDistributionListById(granteeId);
    }
    else if ("dom".equals(granteeType))
    {
      entry = getDomainById(granteeId);
    }
    return entry == null ? null : entry.getName();
  }

  private Grants grantsOf(@NotNull Entry target, @Nullable Set<String> granteeIds)
  {
    Set<ACE> aces = new LinkedHashSet<ACE>();
    for (String value : target.getMultiAttr(A_zimbraACE))
    {
      String[] parts = value.trim().split("[ ]+");
      if (parts.length != 3)
      {
        continue;
      }
      if (granteeIds != null && !granteeIds.contains(parts[0]))
      {
        continue;
      }
      String[] modifierAndRight = splitModifier(parts[2]);
      aces.add(new ACE(targetTypeOf(target), target.getId(), target.getName(), parts[1], parts[0],
        getGranteeName(parts[0], parts[1]), modifierAndRight[1], modifierAndRight[0]));
    }
    return new Grants(aces);
  }

  @Override
  public Grants getGrants(TargetType targetType, @Nullable Targetby targetBy, @Nullable String target, boolean granteeIncludeGroupsGranteeBelongs)
  {
    return grantsOf(resolveTarget(targetType.getCode(), targetBy, target), null);
  }

  /**
   * The grants on the target; with a grantee, only those to the grantee (and, when asked, to the lists
   * it belongs to and to its domain).
   */
  @Override
  public Grants getGrants(String targetType, @Nullable Targetby targetBy, @Nullable String target, @Nullable String granteeType,
                          @Nullable GrantedBy granteeBy, @Nullable String grantee, boolean granteeIncludeGroupsGranteeBelongs)
  {
    Entry entry = resolveTarget(targetType, targetBy, target);
    if (granteeType == null || grantee == null)
    {
      return grantsOf(entry, null);
    }
    Set<String> granteeIds = new HashSet<String>();
    String granteeId = resolveGranteeId(granteeType, granteeBy, grantee);
    granteeIds.add(granteeId);
    if (granteeIncludeGroupsGranteeBelongs && granteeType.equals("usr"))
    {
      Account account = getAccountById(granteeId);
      if (account != null)
      {
        for (DistributionList list : account.getDistributionLists(false, null))
        {
          granteeIds.add(list.getId());
        }
        String domainId = account.getDomainId();
        if (domainId != null)
        {
          granteeIds.add(domainId);
        }
      }
    }
    return grantsOf(entry, granteeIds);
  }

  @Override
  public void grantRight(String targetType, @Nullable Targetby targetBy, @Nullable String target, String granteeType,
                         GrantedBy granteeBy, String grantee, String right)
  {
    Entry entry = resolveTarget(targetType, targetBy, target);
    String granteeId = resolveGranteeId(granteeType, granteeBy, grantee);
    String[] modifierAndRight = splitModifier(right);
    synchronized (sLock)
    {
      List<String> aces = new ArrayList<String>(entry.getMultiAttr(A_zimbraACE));
      for (String value : new ArrayList<String>(aces))
      {
        String[] parts = value.trim().split("[ ]+");
        if (parts.length == 3 && parts[0].equals(granteeId) && parts[1].equals(granteeType)
          && splitModifier(parts[2])[1].equals(modifierAndRight[1]))
        {
          aces.remove(value);
        }
      }
      aces.add(granteeId + " " + granteeType + " " + modifierAndRight[0] + modifierAndRight[1]);
      entry.applyModifications(Collections.singletonMap(A_zimbraACE, aces.toArray(new String[0])));
    }
  }

  @Override
  public void revokeRight(String targetType, @Nullable Targetby targetBy, @Nullable String target, String granteeType,
                          GrantedBy granteeBy, String grantee, String right)
  {
    revokeRight(targetType, targetBy, target, granteeType, granteeBy, grantee, right, null);
  }

  @Override
  public void revokeRight(String targetType, @Nullable Targetby targetBy, @Nullable String target, String granteeType,
                          GrantedBy granteeBy, String grantee, String right, @Nullable RightModifier rightModifier)
  {
    Entry entry = resolveTarget(targetType, targetBy, target);
    String granteeId = resolveGranteeId(granteeType, granteeBy, grantee);
    String ace = granteeId + " " + granteeType + " " + (rightModifier == null ? "" : rightModifier.toString()) + right;
    synchronized (sLock)
    {
      if (!entry.getMultiAttrSet(A_zimbraACE).contains(ace))
      {
        throw new NoSuchGrantException("no grant [" + ace + "] on " + entry.getName());
      }
      entry.applyModifications(Collections.singletonMap("-" + A_zimbraACE, ace));
    }
  }

  /**
   * Drops the ACE "granteeId granteeType right" from the account or list named target, if it is there.
   */
  @Override
  public void removeGranteeId(String target, String granteeId, String granteeType, String right)
  {
    Entry entry = getAccountByName(target);
    if (entry == null)
    {
      entry = getDistributionListByName(target);
    }
    if (entry == null)
    {
      throw new ZimbraException("no such account or distribution list " + target);
    }
    synchronized (sLock)
    {
      entry.applyModifications(Collections.singletonMap("-" + A_zimbraACE, granteeId + " " + granteeType + " " + right));
    }
  }

  public Collection<String> getWithDomainAliasesExpansion(String address)
  {
    return sGetWithDomainAliasesExpansion(address);
  }
}
