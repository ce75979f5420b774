// Stand-in for the host mail server's API (org.openzal.zal): the stand-in host's own SOAP requests (auth, simple provisioning).
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.exceptions.AuthTokenException;
import org.openzal.zal.exceptions.InvalidRequestException;
import org.openzal.zal.exceptions.NoSuchAccountException;
import org.openzal.zal.exceptions.NoSuchCosException;
import org.openzal.zal.exceptions.NoSuchDomainException;
import org.openzal.zal.exceptions.PermissionDeniedException;
import org.openzal.zal.soap.QName;
import org.openzal.zal.soap.SoapHandler;
import org.openzal.zal.soap.SoapNode;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.SoapServiceManager;
import org.openzal.zal.soap.ZimbraContext;
import org.openzal.zal.soap.ZimbraExceptionContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * AuthRequest (user and admin namespace), and in the admin namespace CreateAccountRequest, ModifyAccountRequest,
 * DeleteAccountRequest, SetPasswordRequest, CreateCalendarResourceRequest, ModifyCalendarResourceRequest,
 * CreateDomainRequest, ModifyDomainRequest, CreateCosRequest, ModifyCosRequest, DeleteCosRequest,
 * CreateDistributionListRequest, ModifyConfigRequest, DelegateAuthRequest and GetQuotaUsageRequest, acting on the
 * stand-in's provisioning. These are the "original handlers" the extension's admin proxies wrap.
 * The user requests on a mailbox (urn:zimbraMail) are HostMailSoapHandlers.
 */
public class HostSoapHandlers
{
  public static final String sAccountNamespace = "urn:zimbraAccount";
  public static final String sAdminNamespace   = "urn:zimbraAdmin";

  private static final Set<String> sNotAttributes = new HashSet<String>(Arrays.asList("name", "password", "id", "newPassword"));

  public static void install()
  {
    SoapServiceManager.registerHostHandler(false, new QName("AuthRequest", sAccountNamespace), new AuthHandler(false));
    SoapServiceManager.registerHostHandler(true, new QName("AuthRequest", sAdminNamespace), new AuthHandler(true));
    SoapServiceManager.registerHostHandler(true, new QName("CreateAccountRequest", sAdminNamespace), new CreateAccountHandler());
    SoapServiceManager.registerHostHandler(true, new QName("ModifyAccountRequest", sAdminNamespace), new ModifyAccountHandler());
    SoapServiceManager.registerHostHandler(true, new QName("DeleteAccountRequest", sAdminNamespace), new DeleteAccountHandler());
    SoapServiceManager.registerHostHandler(true, new QName("SetPasswordRequest", sAdminNamespace), new SetPasswordHandler());
    SoapServiceManager.registerHostHandler(
      true,
      new QName("CreateCalendarResourceRequest", sAdminNamespace),
      new CreateCalendarResourceHandler()
    );
    // This answers with an account element built by ModifyAccountHandler, while the host's
    // ModifyCalendarResourceResponse holds a calresource element.
    SoapServiceManager.registerHostHandler(
      true,
      new QName("ModifyCalendarResourceRequest", sAdminNamespace),
      new ModifyAccountHandler()
    );
    SoapServiceManager.registerHostHandler(true, new QName("ModifyDomainRequest", sAdminNamespace), new ModifyDomainHandler());
    SoapServiceManager.registerHostHandler(true, new QName("CreateCosRequest", sAdminNamespace), new CreateCosHandler());
    SoapServiceManager.registerHostHandler(true, new QName("ModifyCosRequest", sAdminNamespace), new ModifyCosHandler());
    SoapServiceManager.registerHostHandler(true, new QName("DeleteCosRequest", sAdminNamespace), new DeleteCosHandler());
    SoapServiceManager.registerHostHandler(
      true,
      new QName("CreateDistributionListRequest", sAdminNamespace),
      new CreateDistributionListHandler()
    );
    SoapServiceManager.registerHostHandler(true, new QName("ModifyConfigRequest", sAdminNamespace), new ModifyConfigHandler());
    SoapServiceManager.registerHostHandler(true, new QName("CreateDomainRequest", sAdminNamespace), new CreateDomainHandler());
    SoapServiceManager.registerHostHandler(true, new QName("DelegateAuthRequest", sAdminNamespace), new DelegateAuthHandler());
    SoapServiceManager.registerHostHandler(
      true,
      new QName(AdministrationConstants.GET_QUOTA_USAGE_REQUEST, sAdminNamespace),
      new GetQuotaUsageHandler()
    );
    HostMailSoapHandlers.install();
  }

  private static abstract class AdminHandler implements SoapHandler
  {
    @Override
    public boolean needsAuthentication(ZimbraContext context)
    {
      return true;
    }

    @Override
    public boolean needsAdminAuthentication(ZimbraContext context)
    {
      return true;
    }

    @Override
    public void handleRequest(ZimbraContext context, SoapResponse soapResponse, ZimbraExceptionContainer exceptionContainer)
    {
      try
      {
        handle(new ProvisioningImp(), context, soapResponse);
      }
      catch (Exception e)
      {
        exceptionContainer.setException(e);
      }
    }

    abstract void handle(ProvisioningImp provisioning, ZimbraContext context, SoapResponse soapResponse) throws Exception;
  }

  @NotNull
  private static String required(@NotNull ZimbraContext context, @NotNull String name)
  {
    String value = context.getParameter(name, "");
    if (value.isEmpty()) {
      throw new InvalidRequestException("Missing " + name + " in " + context.getNodeName());
    }
    return value;
  }

  /**
   * The request's attributes other than name, password and id, as provisioning attributes.
   */
  @NotNull
  private static Map<String, Object> attributesOf(@NotNull ZimbraContext context)
  {
    Map<String, Object> attrs = new HashMap<String, Object>();
    for (Map.Entry<String, String> entry : context.getRequest().getParameterMap().entrySet())
    {
      if (!sNotAttributes.contains(entry.getKey())) {
        attrs.put(entry.getKey(), entry.getValue());
      }
    }
    for (SoapNode child : context.getRequest().getChildren())
    {
      String name = child.getParameter("n", null);
      if (child.getName().equals("a") && name != null) {
        Utils.addToMultiMap(attrs, name, child.getText());
      }
    }
    return attrs;
  }

  @NotNull
  private static Account accountByNameOrId(@NotNull ProvisioningImp provisioning, @NotNull String nameOrId)
  {
    Account account = nameOrId.contains("@") ? provisioning.getAccountByName(nameOrId) : provisioning.getAccountById(nameOrId);
    if (account == null) {
      throw new NoSuchAccountException(nameOrId);
    }
    return account;
  }

  private static void answerAccount(@NotNull SoapResponse soapResponse, @NotNull Account account)
  {
    SoapNode node = new SoapNode("account");
    node.getParameterMap().put("id", account.getId());
    node.getParameterMap().put("name", account.getName());
    soapResponse.addNode(node);
  }

  private static void answerToken(@NotNull SoapResponse soapResponse, @NotNull AuthToken token)
  {
    soapResponse.setValue("authToken", token.getValue());
    soapResponse.setValue("lifetime", AuthToken.sLifetime);
  }

  /**
   * Account name ("name" or "account") and password; in the admin namespace only admins get a token.
   */
  private static class AuthHandler implements SoapHandler
  {
    private final boolean mAdmin;

    AuthHandler(boolean admin)
    {
      mAdmin = admin;
    }

    @Override
    public void handleRequest(ZimbraContext context, SoapResponse soapResponse, ZimbraExceptionContainer exceptionContainer)
    {
      try
      {
        String name = context.getParameter("name", context.getParameter("account", ""));
        String password = context.getParameter("password", "");
        ProvisioningImp provisioning = new ProvisioningImp();
        Account account = name.isEmpty() ? null : provisioning.getAccountByName(name);
        if (account == null || !provisioning.authenticate(account, password)) {
          throw new AuthTokenException("Authentication failed for " + name);
        }
        boolean admin = account.isIsAdminAccount();
        boolean delegatedAdmin = account.isIsDelegatedAdminAccount();
        if (mAdmin && !admin && !delegatedAdmin) {
          throw new PermissionDeniedException("Not an admin account: " + name);
        }
        // The response holds only authToken and lifetime; the host's AuthResponse can also carry
        // the account's preferences and attributes when the request asks for them.
        answerToken(soapResponse, AuthToken.issue(account.getId(), mAdmin, mAdmin && delegatedAdmin && !admin));
      }
      catch (Exception e)
      {
        exceptionContainer.setException(e);
      }
    }

    @Override
    public boolean needsAuthentication(ZimbraContext context)
    {
      return false;
    }

    @Override
    public boolean needsAdminAuthentication(ZimbraContext context)
    {
      return false;
    }
  }

  private static class CreateAccountHandler extends AdminHandler
  {
    @Override
    void handle(ProvisioningImp provisioning, ZimbraContext context, SoapResponse soapResponse)
    {
      String name = required(context, "name");
      String password = context.getParameter("password", "");
      Account admin = provisioning.getAccountById(context.getAuthenticatedAccontId());
      Domain domain = provisioning.getDomainByName(name.substring(name.indexOf('@') + 1));
      // Rights are checked only by looking for the exact text "<admin id> usr <domainAdminRights>"
      // among the domain's ACE values; the host evaluates grants through its access manager,
      // including grants made to groups and rights gained through other rights.
      if (admin != null && !admin.isIsAdminAccount() && domain != null
        && !domain.getMultiAttrSet(ProvisioningImp.A_zimbraACE).contains(admin.getId() + " usr " + RightConstants.RT_domainAdminRights)) {
        throw new PermissionDeniedException("No right to create accounts in " + domain.getName());
      }
      answerAccount(soapResponse, provisioning.createAccount(name, password.isEmpty() ? null : password, attributesOf(context)));
    }
  }

  private static class ModifyAccountHandler extends AdminHandler
  {
    @Override
    void handle(ProvisioningImp provisioning, ZimbraContext context, SoapResponse soapResponse)
    {
      Account account = accountByNameOrId(provisioning, required(context, "id"));
      provisioning.modifyAttrs(account, attributesOf(context));
      answerAccount(soapResponse, account);
    }
  }

  /**
   * Removes the account ("id", by id or name) and its mailbox.
   */
  private static class DeleteAccountHandler extends AdminHandler
  {
    @Override
    void handle(ProvisioningImp provisioning, ZimbraContext context, SoapResponse soapResponse)
    {
      provisioning.deleteAccount(accountByNameOrId(provisioning, required(context, "id")));
    }
  }

  private static class CreateCalendarResourceHandler extends AdminHandler
  {
    @Override
    void handle(ProvisioningImp provisioning, ZimbraContext context, SoapResponse soapResponse)
    {
      String name = required(context, "name");
      String password = context.getParameter("password", "");
      CalendarResource resource = provisioning.createCalendarResource(
        name, password.isEmpty() ? null : password, attributesOf(context));
      SoapNode node = new SoapNode("calresource");
      node.getParameterMap().put("id", resource.getId());
      node.getParameterMap().put("name", resource.getName());
      soapResponse.addNode(node);
    }
  }

  private static void answerEntry(@NotNull SoapResponse soapResponse, @NotNull String element, @NotNull Entry entry)
  {
    SoapNode node = new SoapNode(element);
    node.getParameterMap().put("id", entry.getId());
    node.getParameterMap().put("name", entry.getName());
    soapResponse.addNode(node);
  }

  @NotNull
  private static Domain domainByNameOrId(@NotNull ProvisioningImp provisioning, @NotNull String nameOrId)
  {
    Domain domain = provisioning.getDomainById(nameOrId);
    if (domain == null) {
      domain = provisioning.getDomainByName(nameOrId);
    }
    if (domain == null) {
      throw new NoSuchDomainException(nameOrId);
    }
    return domain;
  }

  @NotNull
  private static Cos cosByNameOrId(@NotNull ProvisioningImp provisioning, @NotNull String nameOrId)
  {
    Cos cos = provisioning.getCosById(nameOrId);
    if (cos == null) {
      cos = provisioning.getCosByName(nameOrId);
    }
    if (cos == null) {
      throw new NoSuchCosException(nameOrId);
    }
    return cos;
  }

  private static class ModifyDomainHandler extends AdminHandler
  {
    @Override
    void handle(ProvisioningImp provisioning, ZimbraContext context, SoapResponse soapResponse)
    {
      Domain domain = domainByNameOrId(provisioning, required(context, "id"));
      provisioning.modifyAttrs(domain, attributesOf(context));
      answerEntry(soapResponse, "domain", domain);
    }
  }

  private static class CreateCosHandler extends AdminHandler
  {
    @Override
    void handle(ProvisioningImp provisioning, ZimbraContext context, SoapResponse soapResponse)
    {
      answerEntry(soapResponse, "cos", provisioning.createCos(required(context, "name"), attributesOf(context)));
    }
  }

  private static class ModifyCosHandler extends AdminHandler
  {
    @Override
    void handle(ProvisioningImp provisioning, ZimbraContext context, SoapResponse soapResponse)
    {
      Cos cos = cosByNameOrId(provisioning, required(context, "id"));
      provisioning.modifyAttrs(cos, attributesOf(context));
      answerEntry(soapResponse, "cos", cos);
    }
  }

  private static class DeleteCosHandler extends AdminHandler
  {
    @Override
    void handle(ProvisioningImp provisioning, ZimbraContext context, SoapResponse soapResponse)
    {
      provisioning.deleteCos(cosByNameOrId(provisioning, required(context, "id")));
    }
  }

  private static class CreateDistributionListHandler extends AdminHandler
  {
    @Override
    void handle(ProvisioningImp provisioning, ZimbraContext context, SoapResponse soapResponse)
    {
      DistributionList list = provisioning.createDistributionList(required(context, "name"), attributesOf(context));
      answerEntry(soapResponse, "dl", list);
    }
  }

  private static class ModifyConfigHandler extends AdminHandler
  {
    @Override
    void handle(ProvisioningImp provisioning, ZimbraContext context, SoapResponse soapResponse)
    {
      provisioning.modifyAttrs(provisioning.getConfig(), attributesOf(context));
    }
  }

  private static class SetPasswordHandler extends AdminHandler
  {
    @Override
    void handle(ProvisioningImp provisioning, ZimbraContext context, SoapResponse soapResponse)
    {
      // The new password is written straight into the userPassword attribute, with none of the
      // host's password-policy checks, such as minimum length.
      Account account = accountByNameOrId(provisioning, required(context, "id"));
      Map<String, Object> attrs = new HashMap<String, Object>();
      attrs.put(ProvisioningImp.A_userPassword, required(context, "newPassword"));
      provisioning.modifyAttrs(account, attrs);
    }
  }

  private static class CreateDomainHandler extends AdminHandler
  {
    @Override
    void handle(ProvisioningImp provisioning, ZimbraContext context, SoapResponse soapResponse)
    {
      Domain domain = provisioning.createDomain(required(context, "name"), attributesOf(context));
      SoapNode node = new SoapNode("domain");
      node.getParameterMap().put("id", domain.getId());
      node.getParameterMap().put("name", domain.getName());
      soapResponse.addNode(node);
    }
  }

  /**
   * A token to act as another account ("account" by name or id), issued to an admin.
   */
  private static class DelegateAuthHandler extends AdminHandler
  {
    @Override
    void handle(ProvisioningImp provisioning, ZimbraContext context, SoapResponse soapResponse)
    {
      // Any authenticated admin gets the token, and it is always issued as a non-admin token. The
      // host also checks the admin's right to log in as the target account, and it honours a
      // requested duration.
      Account account = accountByNameOrId(provisioning, required(context, "account"));
      answerToken(soapResponse, AuthToken.issue(account.getId(), false, false));
    }
  }

  /**
   * Used size of the mailboxes and quota of the accounts of a domain (all domains without "domain"),
   * sorted by "sortBy" (name or totalUsed), paged by "offset" and "limit" (0 = all).
   */
  private static class GetQuotaUsageHandler extends AdminHandler
  {
    @Override
    void handle(ProvisioningImp provisioning, ZimbraContext context, SoapResponse soapResponse)
    {
      String domainName = context.getParameter(AdministrationConstants.A_DOMAIN, "");
      List<Domain> domains = new ArrayList<Domain>();
      if (domainName.isEmpty())
      {
        domains.addAll(provisioning.getAllDomains());
      }
      else
      {
        Domain domain = provisioning.getDomainByName(domainName);
        if (domain == null) {
          throw new NoSuchDomainException(domainName);
        }
        domains.add(domain);
      }
      MailboxManagerImp mailboxManager = new MailboxManagerImp();
      final List<AccountQuotaInfo> quotas = new ArrayList<AccountQuotaInfo>();
      for (Domain domain : domains)
      {
        for (Account account : provisioning.getAllAccounts(domain))
        {
          long used = mailboxManager.getMailboxByAccount(account).getSize();
          quotas.add(new AccountQuotaInfo(account.getName(), account.getId(), used, account.getMailQuota()));
        }
      }
      // Any sortBy other than "name", including the host's percentUsed and quotaLimit, sorts by
      // used size here.
      final boolean byName = context.getParameter(AdministrationConstants.A_SORT_BY, "totalUsed").equals("name");
      final boolean ascending = Boolean.parseBoolean(context.getParameter(AdministrationConstants.A_SORT_ASCENDING, "false"));
      Collections.sort(quotas, new java.util.Comparator<AccountQuotaInfo>()
      {
        @Override
        public int compare(AccountQuotaInfo a, AccountQuotaInfo b)
        {
          int cmp = byName ? a.getName().compareTo(b.getName()) : Long.compare(a.getQuotaUsed(), b.getQuotaUsed());
          return ascending ? cmp : -cmp;
        }
      });
      int offset = Integer.parseInt(context.getParameter(AdministrationConstants.A_OFFSET, "0"));
      int limit = Integer.parseInt(context.getParameter(AdministrationConstants.A_LIMIT, "0"));
      int end = limit <= 0 ? quotas.size() : Math.min(quotas.size(), offset + limit);
      for (int i = Math.min(offset, quotas.size()); i < end; i++)
      {
        AccountQuotaInfo quota = quotas.get(i);
        SoapNode node = new SoapNode(AdministrationConstants.E_ACCOUNT);
        node.getParameterMap().put(AdministrationConstants.A_NAME, quota.getName());
        node.getParameterMap().put(AdministrationConstants.A_ID, quota.getId());
        node.getParameterMap().put(AdministrationConstants.A_QUOTA_USED, String.valueOf(quota.getQuotaUsed()));
        node.getParameterMap().put(AdministrationConstants.A_QUOTA_LIMIT, String.valueOf(quota.getQuotaLimit()));
        soapResponse.addNode(node);
      }
      // Only "more" is set. The host's GetQuotaUsageResponse also carries searchTotal, the count
      // of all matching accounts before paging.
      soapResponse.setValue("more", end < quotas.size());
    }
  }
}
