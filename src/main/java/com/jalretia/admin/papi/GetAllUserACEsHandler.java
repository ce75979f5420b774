/*
 * Answers an admin request with every ACE that grants the named account a right, gathered from
 * domains, accounts, distribution lists, calendar resources, servers, classes of service, zimlets,
 * the global grant, the config, XMPP components and, on Zimbra 8 or later, UC services. handle
 * resolves the account and stores its id in a field that each collector reads. All collectors then
 * fill one shared map from target entry to matching ACEs. Each collector reads the target's ACE
 * attribute values, parses them, keeps those whose grantee id equals the account id ignoring case,
 * and appends them through addValueToMap. buildResponse turns the map into sorted text lines,
 * returned under "message".
 */
package com.jalretia.admin.papi;

import com.google.inject.Inject;
import com.jalretia.admin.ZxUserACEs;
import com.jalretia.admin.ZxZimbraACE;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.UnableToRetrieveAccountRightsError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.log.ZELog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.CalendarResource;
import org.openzal.zal.Config;
import org.openzal.zal.Cos;
import org.openzal.zal.DistributionList;
import org.openzal.zal.Domain;
import org.openzal.zal.Entry;
import org.openzal.zal.GlobalGrant;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Server;
import org.openzal.zal.UCService;
import org.openzal.zal.XMPPComponent;
import org.openzal.zal.Zimlet;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;

public class GetAllUserACEsHandler extends ZEPAPIHandler
{
  /**
   * Both fields are set by handle on each request. mAccountId must be assigned before any
   * collector runs, because every grantee comparison reads it.
   */
  private Account mAccount   = null;
  private String  mAccountId;

  private Provisioning mProvisioning;

  @Inject
  public GetAllUserACEsHandler(
    Provisioning provisioning
  )
  {
    mProvisioning = provisioning;
  }

  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp    = new ZEPAPIResponse();


    String accountStr = context.getParameter("account");

    // The "account" parameter may be a name or an id. A null result means no match, and the
    // request ends with UnableToFindAccountError.
    mAccount          = ZEUtils.getAccountByNameOrId(mProvisioning, accountStr);

    if (mAccount == null)
    {
      return encodeError(resp, new UnableToFindAccountError(accountStr));
    }


    mAccountId = mAccount.getId();
    // Keys are the entries that hold the grants, and a key appears only once it has at least one
    // matching ACE. An account with no grants therefore yields an empty map and an empty message
    // string.
    Map<Entry,List<ZxZimbraACE>> accountACEs = new HashMap<Entry,List<ZxZimbraACE>>();

    // The order of these calls does not change the output, because buildResponse sorts every line.
    // A ZimbraException from any collector discards everything gathered so far and returns
    // UnableToRetrieveAccountRightsError.
    try {
      getAccountDomainsAndAccountsACEs(accountACEs);
      getAccountServersACEs(accountACEs);
      getAccountCosACEs(accountACEs);
      getAccountZimletsACEs(accountACEs);
      getAccountGlobalACEs(accountACEs);
      getAccountConfigACEs(accountACEs);

      // UC service entries are queried only when the running Zimbra version is at least 8.
      if(ZimbraVersion.current.isAtLeast(8))
        getAccountUCServicesACEs(accountACEs);

      getAccountXMPPComponentsACEs(accountACEs);

    } catch (ZimbraException e) {
      return encodeError(resp, new UnableToRetrieveAccountRightsError());
    }

    resp.json().put("message", buildResponse(accountACEs));
    resp.setOk();

    return resp;
  }

  /**
   * Each ACE becomes one string holding two newline-terminated lines. The first is the entry name,
   * a colon, then the modifier placed directly before the right name; on version 8 or later it is
   * prefixed with the entry type name in brackets. The second line starts with [GLOBAL] for the
   * global grant, [CONFIG] for the config, or the entry's toString otherwise. Example: right
   * adminLoginAs with an empty modifier on a domain named example.com gives a first line
   * "example.com: adminLoginAs".
   */
  private String buildResponse( Map<Entry,List<ZxZimbraACE>> accountACEs)
  {
    List<String> lineList = new ArrayList<String>();

    for(Entry key:accountACEs.keySet())
    {
      List<ZxZimbraACE> aceList = accountACEs.get(key);

      for (ZxZimbraACE ace: aceList)
      {
        String line = "";

        if(ZimbraVersion.current.isAtLeast(8))
        {
          line = line + "["+key.getEntryType().getName()+"] ";
        }


        line = line +
          key.getName() + ": " +
          ace.getRightModifier() +
          ace.getRightName() + "\n";

        if(key instanceof GlobalGrant)
        {
          line = line +
            "[GLOBAL] " +
            ace.getRightModifier() +
            ace.getRightName() + "\n";
        }
        else
        {
          if (key instanceof Config)
          {
            line = line +
              "[CONFIG] " +
              ace.getRightModifier() +
              ace.getRightName() + "\n";
          }
          else
          {
            line = line +
              key + " " +
              ace.getRightModifier() +
              ace.getRightName() + "\n";
          }
        }
        lineList.add(line);
      }
    }

    // Sorting whole two-line strings keeps each pair together and makes the output independent of
    // HashMap iteration order. With no strings, the result is the empty string.
    Collections.sort(lineList);
    String response ="";

    for(String line:lineList)
    {
      response += line;
    }


    return response;
  }

  /**
   * Walks the domain list once. For each domain it collects the domain's own matching ACEs, then
   * those on that domain's accounts, distribution lists and calendar resources.
   */
  private void getAccountDomainsAndAccountsACEs( Map<Entry,List<ZxZimbraACE>> accountACEs) throws ZimbraException
  {
    List<Domain> domainlist = mProvisioning.getAllDomains();
    for (Domain domain : domainlist)
    {
      // 1: get domain's own directly granted ACEs
      Set<String> attributes = domain.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
      // Values this call takes out of the set are neither parsed nor reported.
      ZxUserACEs.removeUserACEsFromCollection(attributes);

      for(String ace: attributes)
      {
        // A value that ZxZimbraACE cannot parse throws ZxError, which is logged at debug level and
        // skipped, so one malformed ACE does not abort the scan.
        try
        {
          ZxZimbraACE zimbraACE = new ZxZimbraACE(ace);
          // The comparison ignores case, so an id stored in different letter case still matches
          // the account.
          if(zimbraACE.getGranteeId().equalsIgnoreCase(mAccountId))
          {
            addValueToMap( accountACEs, domain, zimbraACE);
          }
        } catch (ZxError zxError) { ZELog.admin.debug(zxError.toString());}
      }

      getAccountAccountACEs( domain, accountACEs);
      getAccountDLACEs( domain,accountACEs);
      getAccountCalendarResourceACEs( domain , accountACEs);
    }
  }

  /**
   * Runs the same parse-and-match loop over every distribution list of the given domain, keying
   * matches by the list.
   */
  private void getAccountDLACEs( Domain domain, Map<Entry,List<ZxZimbraACE>> accountACEs) throws ZimbraException
  {
    List<DistributionList> distributionListList = mProvisioning.getAllDistributionLists(domain);
    for (DistributionList distributionList : distributionListList)
    {
      // 2: get distributionList's own directly granted ACEs
      Set<String> attributes = distributionList.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
      ZxUserACEs.removeUserACEsFromCollection(attributes);

      for(String ace: attributes)
      {
        try
        {
          ZxZimbraACE zimbraACE = new ZxZimbraACE(ace);
          if(zimbraACE.getGranteeId().equalsIgnoreCase(mAccountId))
          {
            addValueToMap( accountACEs, distributionList, zimbraACE);
          }
        } catch (ZxError zxError) { ZELog.admin.debug(zxError.toString());}
      }
    }
  }

  /**
   * Runs the same loop over every calendar resource of the given domain.
   */
  private void getAccountCalendarResourceACEs( Domain domain, Map<Entry,List<ZxZimbraACE>> accountACEs) throws ZimbraException
  {
    List<CalendarResource> calendarResourcesList = mProvisioning.getAllCalendarResources(domain);
    for (CalendarResource calendarResource : calendarResourcesList)
    {
      // 3: get calendarResource's own directly granted ACEs
      Set<String> attributes = calendarResource.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
      ZxUserACEs.removeUserACEsFromCollection(attributes);

      for(String ace: attributes)
      {
        try
        {
          ZxZimbraACE zimbraACE = new ZxZimbraACE(ace);
          if(zimbraACE.getGranteeId().equalsIgnoreCase(mAccountId))
          {
            addValueToMap( accountACEs, calendarResource, zimbraACE);
          }
        } catch (ZxError zxError) { ZELog.admin.debug(zxError.toString());}
      }
    }
  }

  /**
   * Runs the same loop over every account of the given domain, so grants the account holds on
   * other accounts, including itself, are reported under that account.
   */
  private void getAccountAccountACEs( Domain domain, Map<Entry,List<ZxZimbraACE>> accountACEs) throws ZimbraException
  {
    List<Account> accountList = mProvisioning.getAllAccounts(domain);
    for (Account account : accountList)
    {
      // 1: get account's own directly granted ACEs
      Set<String> attributes = account.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
      ZxUserACEs.removeUserACEsFromCollection(attributes);

      for(String ace: attributes)
      {
        try
        {
          ZxZimbraACE zimbraACE = new ZxZimbraACE(ace);

          if(zimbraACE.getGranteeId().equalsIgnoreCase(mAccountId))
          {
            addValueToMap( accountACEs, account, zimbraACE);
          }
        } catch (ZxError zxError) { ZELog.admin.debug(zxError.toString());}
      }
    }
  }

  /**
   * Runs the same loop over every server, independent of domains.
   */
  private void getAccountServersACEs( Map<Entry,List<ZxZimbraACE>> accountACEs) throws ZimbraException
  {
      // 1: get server's own directly granted ACEs
    List<Server> serverList = mProvisioning.getAllServers();
    for(Server server:serverList)
    {
      Set<String> attributes = server.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
      ZxUserACEs.removeUserACEsFromCollection(attributes);

      for (String ace : attributes)
      {
        try
        {
          ZxZimbraACE zimbraACE = new ZxZimbraACE(ace);

          if (zimbraACE.getGranteeId().equalsIgnoreCase(mAccountId))
          {
            addValueToMap( accountACEs, server, zimbraACE);
          }
        } catch (ZxError zxError) {
          ZELog.admin.debug(zxError.toString());
          //ignore
        }
      }
    }
  }

  /**
   * Runs the same loop over every zimlet returned by listAllZimlets.
   */
  private void getAccountZimletsACEs( Map<Entry,List<ZxZimbraACE>> accountACEs) throws ZimbraException
  {
      // 1: get zimlet's own directly granted ACEs
    List<Zimlet> zimletList = mProvisioning.listAllZimlets();

    for(Zimlet zimlet: zimletList)
    {
     Set<String> attributes = zimlet.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
     ZxUserACEs.removeUserACEsFromCollection(attributes);

     for (String ace : attributes)
      {
      try
        {
        ZxZimbraACE zimbraACE = new ZxZimbraACE(ace);

        if (zimbraACE.getGranteeId().equalsIgnoreCase(mAccountId))
          {
          addValueToMap( accountACEs, zimlet, zimbraACE);
          }
        } catch (ZxError zxError) {
        ZELog.admin.debug(zxError.toString());
        //ignore
        }
      }
    }
  }

  /**
   * Runs the same loop over every class of service.
   */
  private void getAccountCosACEs( Map<Entry,List<ZxZimbraACE>> accountACEs) throws ZimbraException
  {
      // 1: get cos's own directly granted ACEs
    List<Cos> cosList = mProvisioning.getAllCos();
    for(Cos cos:cosList)
    {
      Set<String> attributes = cos.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
      ZxUserACEs.removeUserACEsFromCollection(attributes);

      for(String ace:attributes)
      {
        try
        {
        ZxZimbraACE zimbraACE = new ZxZimbraACE(ace);

        if(zimbraACE.getGranteeId().equalsIgnoreCase(mAccountId))
        {
          addValueToMap( accountACEs, cos, zimbraACE);
        }
      } catch (ZxError zxError) { ZELog.admin.debug(zxError.toString());}
      }
    }

  }

  /**
   * The global grant is a single entry, so there is no outer loop. Its matches are keyed by the
   * GlobalGrant object and get the [GLOBAL] second line in buildResponse.
   */
  private void getAccountGlobalACEs( Map<Entry,List<ZxZimbraACE>> accountACEs) throws ZimbraException
  {
    // 1: get global's own directly granted ACEs
    GlobalGrant global = mProvisioning.getGlobalGrant();

    Set<String> attributes = global.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
    ZxUserACEs.removeUserACEsFromCollection(attributes);

    for(String ace:attributes)
    {
      try
      {
        ZxZimbraACE zimbraACE = new ZxZimbraACE(ace);
        if(zimbraACE.getGranteeId().equalsIgnoreCase(mAccountId))
        {
          addValueToMap( accountACEs, global, zimbraACE);
        }
      } catch (ZxError zxError) { ZELog.admin.debug(zxError.toString());}
    }
  }

  /**
   * The config is a single entry. Its matches get the [CONFIG] second line in buildResponse.
   */
  private void getAccountConfigACEs( Map<Entry,List<ZxZimbraACE>> accountACEs) throws ZimbraException
  {
    // 1: get config's own directly granted ACEs
    Config confi = mProvisioning.getConfig();

    Set<String> attributes = confi.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
    ZxUserACEs.removeUserACEsFromCollection(attributes);

    for(String ace:attributes)
    {
      try
      {
        ZxZimbraACE zimbraACE = new ZxZimbraACE(ace);
        if(zimbraACE.getGranteeId().equalsIgnoreCase(mAccountId))
        {
          addValueToMap( accountACEs, confi, zimbraACE);
        }
      } catch (ZxError zxError) { ZELog.admin.debug(zxError.toString());}
    }
  }

  /**
   * Runs the same loop over every XMPP component.
   */
  private void getAccountXMPPComponentsACEs(Map<Entry,List<ZxZimbraACE>> accountACEs) throws ZimbraException
  {
      // 1: get XMPPComponent's own directly granted ACEs
    List<XMPPComponent> XMPPComponentList = mProvisioning.getAllXMPPComponents();
    for(XMPPComponent xmppComponent:XMPPComponentList)
    {
      Set<String> attributes = xmppComponent.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
      ZxUserACEs.removeUserACEsFromCollection(attributes);


      for(String ace:attributes)
      {
        try
        {
         ZxZimbraACE zimbraACE = new ZxZimbraACE(ace);
         if(zimbraACE.getGranteeId().equalsIgnoreCase(mAccountId))
         {
          addValueToMap( accountACEs, xmppComponent, zimbraACE);
         }
        } catch (ZxError zxError) { ZELog.admin.debug(zxError.toString());}
      }
    }
  }

  /**
   * Called by handle only on version 8 or later; otherwise it runs the same loop over every UC
   * service.
   */
  private void getAccountUCServicesACEs(Map<Entry,List<ZxZimbraACE>> accountACEs) throws ZimbraException
  {
    List<UCService> ucServiceList = mProvisioning.getAllUCServices();
    for(UCService ucService:ucServiceList)
    {
      Set<String> attributes = ucService.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
      ZxUserACEs.removeUserACEsFromCollection(attributes);

      for(String ace: attributes)
      {
        try
        {
          ZxZimbraACE zimbraACE = new ZxZimbraACE(ace);

          if(zimbraACE.getGranteeId().equalsIgnoreCase(mAccountId))
          {
            addValueToMap( accountACEs, ucService, zimbraACE);
          }
        } catch (ZxError zxError) { ZELog.admin.debug(zxError.toString()); }
      }
    }
  }

  /**
   * Get-or-create: the first ACE for an entry creates its list, the ACE is appended, and the list
   * is stored back. For an existing list the put stores the same object again. Lookups rely on
   * Entry's equals and hashCode.
   */
  private void addValueToMap( Map<Entry,List<ZxZimbraACE>> accountACEs, Entry entry, ZxZimbraACE ace)
  {

    List<ZxZimbraACE> aceList = accountACEs.get(entry);

    if (aceList == null)
    {
      aceList = new ArrayList<ZxZimbraACE>();
    }

    aceList.add(ace);
    accountACEs.put(entry,aceList);
  }
}
