// Stand-in for the host mail server's API (org.openzal.zal): the directory (accounts, domains, COS, servers, lists,
// zimlets, grants) as the extension sees it; ProvisioningImp keeps it in memory.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.lib.Filter;
import org.openzal.zal.provisioning.TargetType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public interface Provisioning
{
  // lookups (null when missing) and asserting lookups (exception when missing)
  @Nullable Account getAccountById(String id);
  @Nullable Account getAccountByName(String name);
  @Nullable Account getAccountByAccountIdOrItemId(String id);
  @NotNull Account assertAccountById(String id);
  @NotNull Account assertAccountByName(String name);
  @Nullable Domain getDomainById(String id);
  @Nullable Domain getDomainByName(String name);
  @NotNull Domain assertDomainById(String id);
  @NotNull Domain assertDomainByName(String name);
  @Nullable Domain getDomain(Account account);
  @Nullable Cos getCosById(String id);
  @Nullable Cos getCosByName(String name);
  @Nullable DistributionList getDistributionListById(String id);
  @Nullable DistributionList getDistributionListByName(String name);
  @NotNull DistributionList assertDistributionListById(String id);
  @Nullable Server getServerById(String id);
  @Nullable Server getServer(Account account);
  @NotNull Server getLocalServer();
  @Nullable Zimlet getZimlet(String name);
  @NotNull Zimlet assertZimlet(String name);
  @NotNull Config getConfig();
  @NotNull GlobalGrant getGlobalGrant();
  @NotNull Account getZimbraUser();
  boolean onLocalServer(Account account);
  boolean authenticate(@NotNull Account account, @Nullable String password);
  boolean isValidUid(String uid);
  @NotNull OperationContext createZContext();

  // listings
  List<Domain> getAllDomains();
  List<Account> getAllAccounts(Domain domain);
  List<CalendarResource> getAllCalendarResources(Domain domain);
  List<Account> getAllAdminAccounts();
  List<Account> getAllDelegatedAdminAccounts();
  List<Cos> getAllCos();
  List<DistributionList> getAllDistributionLists(Domain domain);
  List<Server> getAllServers();
  List<Server> getAllServers(String service);
  List<UCService> getAllUCServices();
  List<XMPPComponent> getAllXMPPComponents();
  List<Zimlet> listAllZimlets();
  Collection<String> getGroupMembers(String groupName);
  CountAccountResult countAccount(Domain domain);
  long getAccountsOnCos(Domain domain, Cos cos);
  long getMaxAccountsOnCos(Domain domain, Cos cos);
  GalSearchResult galSearch(Account account, String query, int offset, int limit);

  // visits
  void visitAllAccounts(SimpleVisitor<Account> visitor);
  void visitAllLocalAccountsNoDefaults(SimpleVisitor<Account> visitor);
  void visitAllLocalAccountsSlow(SimpleVisitor<Account> visitor, Filter<Account> filter);
  void visitAccountByIdNoDefaults(SimpleVisitor<Account> visitor, ZimbraId accountId);
  void visitAllDomains(SimpleVisitor<Domain> visitor);
  void visitDomain(SimpleVisitor<Account> visitor, Domain domain);

  // changes
  Account createAccount(String name, @Nullable String password, Map<String, Object> attrs);
  CalendarResource createCalendarResource(String name, @Nullable String password, Map<String, Object> attrs);
  Domain createDomain(String name, Map<String, Object> attrs);
  Cos createCos(String name, Map<String, Object> attrs);
  DistributionList createDistributionList(String name, Map<String, Object> attrs);
  void modifyAttrs(Entry entry, Map<String, ?> attrs);
  void modifyIdentity(Account account, String identityName, Map<String, Object> attrs);
  void setZimletPriority(String zimletName, int priority);
  void deployZimlet(ZimletFile zimletFile);
  void flushCache(CacheEntryType type, @Nullable Collection<CacheEntry> entries);
  void invalidateAllCache();

  // rights
  Grants getGrants(TargetType targetType, @Nullable Targetby targetBy, @Nullable String target, boolean granteeIncludeGroupsGranteeBelongs);
  Grants getGrants(String targetType, @Nullable Targetby targetBy, @Nullable String target, @Nullable String granteeType,
                   @Nullable GrantedBy granteeBy, @Nullable String grantee, boolean granteeIncludeGroupsGranteeBelongs);
  void grantRight(String targetType, @Nullable Targetby targetBy, @Nullable String target, String granteeType,
                  GrantedBy granteeBy, String grantee, String right);
  void revokeRight(String targetType, @Nullable Targetby targetBy, @Nullable String target, String granteeType,
                   GrantedBy granteeBy, String grantee, String right);
  void revokeRight(String targetType, @Nullable Targetby targetBy, @Nullable String target, String granteeType,
                   GrantedBy granteeBy, String grantee, String right, @Nullable RightModifier rightModifier);
  void removeGranteeId(String target, String granteeId, String granteeType, String right);
  @Nullable String getGranteeName(String granteeId, String granteeType);

  /**
   * Result of a search in the global address list.
   */
  class GalSearchResult
  {
    private final List<GalContact> mContacts;

    public GalSearchResult(List<GalContact> contacts)
    {
      mContacts = contacts;
    }

    public List<GalContact> getContactList()
    {
      return mContacts;
    }

    /**
     * One entry of the global address list as attribute map (email, email2..., fullName, zimbraId...).
     */
    public static class GalContact
    {
      private final Map<String, Object> mAttrs;

      public GalContact(Map<String, Object> attrs)
      {
        mAttrs = new HashMap<String, Object>(attrs);
      }

      public Map<String, Object> getAttrs()
      {
        return mAttrs;
      }

      @Nullable
      public String getSingleAttr(String name)
      {
        Object value = mAttrs.get(name);
        if (value instanceof String[])
        {
          String[] values = (String[]) value;
          return values.length == 0 ? null : values[0];
        }
        return (String) value;
      }

      /**
       * Values of the attributes whose name matches the regular expression.
       */
      public Set<String> match(String nameRegex)
      {
        Pattern pattern = Pattern.compile(nameRegex);
        Set<String> values = new LinkedHashSet<String>();
        for (Map.Entry<String, Object> entry : mAttrs.entrySet())
        {
          if (pattern.matcher(entry.getKey()).matches())
          {
            values.addAll(Entry.toStrings(entry.getValue()));
          }
        }
        return values;
      }
    }
  }

  /**
   * Accounts of a domain counted per class of service.
   */
  class CountAccountResult
  {
    private final List<CountAccountByCos> mCounts = new ArrayList<CountAccountByCos>();

    public void add(CountAccountByCos count)
    {
      mCounts.add(count);
    }

    public List<CountAccountByCos> getCountAccountByCos()
    {
      return mCounts;
    }
  }

  class CountAccountByCos
  {
    private final String mCosId;
    private final String mCosName;
    private final long   mCount;

    public CountAccountByCos(String cosId, String cosName, long count)
    {
      mCosId = cosId;
      mCosName = cosName;
      mCount = count;
    }

    public String getCosId()
    {
      return mCosId;
    }

    public String getCosName()
    {
      return mCosName;
    }

    public long getCount()
    {
      return mCount;
    }
  }
}
