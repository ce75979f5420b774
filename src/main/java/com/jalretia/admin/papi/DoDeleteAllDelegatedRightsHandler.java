/*
 * Strips delegated administration across the provisioning store. handle checks the admin version,
 * then that the caller is authenticated, then that confirm is true. It then builds a
 * DeleteAllDelegatedRights operation, queues it on the OperationManager and blocks until it ends.
 * A Failed exit status becomes an error response; any other status becomes the success message.
 * The private helpers each sweep one kind of entry: accounts, servers, domains, calendar
 * resources, distribution lists, zimlets, UC services, XMPP components, classes of service, the
 * global grant and the config. Each helper clears or filters that entry's ACE attribute, adds
 * successes to affectedEntries and adds failure messages to nonDeletedEntries, so one bad entry
 * does not halt the sweep.
 */
package com.jalretia.admin.papi;

import com.google.inject.Inject;
import com.jalretia.admin.ZxAdminUtils;
import com.jalretia.admin.ZxUserACEs;
import com.jalretia.lib.Error.AuthenticationError;
import com.jalretia.lib.Error.ConfirmParameterNotTrueError;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.op.Operation;
import com.jalretia.op.OperationExitStatus;
import com.jalretia.op.OperationManager;
import com.jalretia.op.StatefulOperation;
import com.jalretia.op.admin.DeleteAllDelegatedRightsOperationFactory;

import java.util.ArrayList;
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
import org.openzal.zal.GlobalGrant;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Server;
import org.openzal.zal.UCService;
import org.openzal.zal.XMPPComponent;
import org.openzal.zal.Zimlet;
import org.openzal.zal.exceptions.ZimbraException;

public class DoDeleteAllDelegatedRightsHandler extends ZEPAPIHandler
{

  /**
   * Read by removeAdminDelegationFromAllAccounts and removeAllAdminUIViews; the constructor does
   * not set it, so it must hold a list before either of them runs.
   */
  private List<Account> mAdminAccounts;
  /**
   * Used by every helper for lookups and attribute writes.
   */
  private Provisioning mProvisioning;
  private final DeleteAllDelegatedRightsOperationFactory mDeleteAllDelegatedRightsOperationFactory;
  private final OperationManager                      mOperationManager;
  /**
   * Read only for the admin version check that opens handle.
   */
  private final GlobalConfig mGlobalConfig;

  @Inject
  public DoDeleteAllDelegatedRightsHandler(
    ConfigProvider configProvider,
    Provisioning provisioning,
    DeleteAllDelegatedRightsOperationFactory deleteAllDelegatedRightsOperationFactory,
    OperationManager operationManager
  )
  {
    // The GlobalConfig is obtained once here, and each call to handle reads the admin version from
    // this same instance.
    mGlobalConfig = configProvider.getGlobalConfig();

    mProvisioning = provisioning;
    mDeleteAllDelegatedRightsOperationFactory = deleteAllDelegatedRightsOperationFactory;
    mOperationManager = operationManager;
  }

  /**
   * The checks run in a fixed order: version gate, then authentication, then confirmation. An
   * unauthenticated request without confirm therefore gets AuthenticationError rather than
   * ConfirmParameterNotTrueError. Nothing is modified before the operation is queued.
   */
  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException
  {
    int adminVersion = mGlobalConfig.getAdminVersion();
    // An admin version of 0 or below means migration has not run, so the request is refused before
    // any parameter is read.
    if ( adminVersion < 1 )
    {
      return encodeError(new GenericError("Action not allowed, is necessary to perform the migration"));
    }

    ZEPAPIResponse resp = new ZEPAPIResponse();

    // confirm defaults to false when absent, so a caller must send it as true explicitly.
    Boolean confirm = context.getBoolean("confirm", false);
    final Account authAccount = context.getAuthAccount();
    if(authAccount==null)
    {
      return encodeError(new AuthenticationError());
    }

    if(!confirm)
    {
      return encodeError(new ConfirmParameterNotTrueError());
    }

    // The operation is labelled with a fixed name and the caller's account name.
    Operation doDeleteAllDelegatedRights = mDeleteAllDelegatedRightsOperationFactory.create("DoDeleteAllDelegatedRights", authAccount.getName());

    StatefulOperation statefulOperation = mOperationManager.queueOperation(doDeleteAllDelegatedRights);

    io.netty.util.concurrent.Future<OperationExitStatus> exitStatusFuture = statefulOperation.getExitStatusFuture();

    // syncUninterruptibly blocks this request thread until the operation ends, ignoring
    // interrupts, and rethrows the future's failure cause if the future failed. Otherwise getNow
    // yields the completed exit status.
    OperationExitStatus operationExitStatus = exitStatusFuture.syncUninterruptibly().getNow();
    ZELog.admin.info("operationExitStatus: " + operationExitStatus );

    // Only Failed is treated as an error; every other exit status produces the success message.
    if (operationExitStatus.equals(OperationExitStatus.Failed))
    {
      // The error names the operation and warns that a partial run may have left settings
      // half-changed, since nothing here rolls changes back.
      resp = encodeError( new GenericError(doDeleteAllDelegatedRights.getOperationInfo().getDescriptiveName() + "failed. Admin settings may be in an inconsistent state.") );
    }
    else
    {
      resp.setOk().setMessage("All administration rights removed for all delegated admins, and domain settings reset.");
    }

    return resp;
  }

  /**
   * Writes a null value for zimbraIsDelegatedAdminAccount on each account in mAdminAccounts. The
   * same attribute map is reused for every write because its content never changes. A failing
   * account is recorded in nonDeletedEntries and the loop moves on.
   */
  private void removeAdminDelegationFromAllAccounts( List<String> nonDeletedEntries, Set<String> affectedEntries ) throws ZimbraException
  {
    Map<String, Object> attrs = new HashMap<String, Object>();
    attrs.put(ProvisioningImp.A_zimbraIsDelegatedAdminAccount, null);

    for( Account account : mAdminAccounts )
    {
      try
      {
        mProvisioning.modifyAttrs(account, attrs);
        affectedEntries.add("Account: " + account.getName());
      }
      catch( ZimbraException e )
      {
        nonDeletedEntries.add("Couldn't remove delegated administration for account " + account.getName());
      }
    }
  }

  /**
   * Visits every account of every domain. It passes the account's ACE set through
   * ZxUserACEs.removeNONUserACEsFromCollection and writes back whatever remains. The helper's
   * return value is ignored, so the filtering takes effect only through changes it makes to the
   * passed set.
   */
  private void removeACEsFromAccounts( List<String> nonDeletedEntries, Set<String> affectedEntries ) throws ZimbraException
  {
    List<Domain> domainlist = mProvisioning.getAllDomains();
    for( Domain domain : domainlist )
    {

      List<Account> entryList = mProvisioning.getAllAccounts(domain);
      for (Account account : entryList) {

        try {
          // A fresh map is built per account because the written value differs for each one.
          Map<String, Object> attrs = new HashMap<String, Object>();

          Set<String> newAttributes = account.getMultiAttrSet(ProvisioningImp.A_zimbraACE);

          ZxUserACEs.removeNONUserACEsFromCollection( newAttributes );

          // The remaining set is turned into an Object array for modifyAttrs; if no ACE remains,
          // an empty array is written.
          Object[] newAttrArray = newAttributes.toArray( new Object[newAttributes.size()] );

          attrs.put(ProvisioningImp.A_zimbraACE, newAttrArray);
          mProvisioning.modifyAttrs(account, attrs);
          affectedEntries.add("Account: " + account.getName());
        }
        catch( ZimbraException e )
        {
          nonDeletedEntries.add("Couldn't remove access control entries from account " + account.getName() );
        }
      }
    }
  }

  /**
   * For each admin account, first clears the admin quota setting, collecting its messages in a
   * scratch list that is then dropped. It then removes the UI views. Only the boolean from
   * removeAllAdminUIViews decides which collection the account is added to.
   */
  private void removeAllAdminUIViews( List<String> nonDeletedEntries, Set<String> affectedEntries ) throws ZimbraException
  {
    for( Account account : mAdminAccounts )
    {
      ZxAdminUtils.removeAdminQuotaSetting( mProvisioning, new ArrayList<String>(), account );
      if(ZxAdminUtils.removeAllAdminUIViews( mProvisioning, account ))
      {
        affectedEntries.add("Account: " + account.getName());
      }
      else
      {
        nonDeletedEntries.add("Couldn't remove " + account.getName() + "'s views");
      }
    }
  }

  /**
   * Writing null for zimbraACE clears the whole attribute on each server. The account,
   * calendar-resource and distribution-list helpers instead keep the filtered part of the set.
   */
  private void removeACEsFromServers( List<String> nonDeletedEntries, Set<String> affectedEntries ) throws ZimbraException {

    Map<String, Object> attrs = new HashMap<String, Object>();
    attrs.put(ProvisioningImp.A_zimbraACE, null);

    List<Server> serverList = mProvisioning.getAllServers();
    for( Server server : serverList )
    {
      try {
        mProvisioning.modifyAttrs(server, attrs);
        affectedEntries.add("Server: " + server.getName());
      }
      catch (ZimbraException e)
      {
        nonDeletedEntries.add("Couldn't remove access control entries from server " + server.getName() );
      }
    }
  }

  /**
   * Per-domain work is delegated to ZxAdminUtils.removeAcesFromDomain, whose boolean result, not
   * an exception, decides success or failure here.
   */
  private void removeACEsFromDomains( List<String> nonDeletedEntries, Set<String> affectedEntries ) throws ZimbraException
  {
    List<Domain> domainlist = mProvisioning.getAllDomains();

    for( Domain domain : domainlist )
    {
      if( ZxAdminUtils.removeAcesFromDomain( mProvisioning, domain) )
      {
        affectedEntries.add("Domain: " + domain.getName());
      }
      else
      {
        nonDeletedEntries.add("Couldn't remove access control entries from domain " + domain.getName() );
      }
    }
  }

  /**
   * Applies the same filter-and-write-back as removeACEsFromAccounts to the calendar resources of
   * every domain.
   */
  private void removeACEsFromCalendarResources( List<String> nonDeletedEntries, Set<String> affectedEntries ) throws ZimbraException
  {
    List<Domain> domainlist = mProvisioning.getAllDomains();
    for( Domain domain : domainlist )
    {
      List<CalendarResource> entryList = mProvisioning.getAllCalendarResources(domain);
      for( CalendarResource calendarResource : entryList )
      {
        try
        {
          Map<String, Object> attrs = new HashMap<String, Object>();

          Set<String> newAttributes = calendarResource.getMultiAttrSet( ProvisioningImp.A_zimbraACE );

          ZxUserACEs.removeNONUserACEsFromCollection( newAttributes );

          Object[] newAttrArray = newAttributes.toArray( new Object[newAttributes.size()] );

          attrs.put(ProvisioningImp.A_zimbraACE, newAttrArray);
          mProvisioning.modifyAttrs(calendarResource, attrs);

          affectedEntries.add("Distribution List: " + calendarResource.getName());
        }
        catch( ZimbraException e )
        {
          nonDeletedEntries.add("Couldn't remove access control entries from calendar resource " + calendarResource.getName() );
        }
      }
    }
  }

  /**
   * Applies the same filter-and-write-back to the distribution lists of every domain; a failure on
   * one list is recorded and the next one is tried.
   */
  private void removeACEsFromDistributionLists( List<String> nonDeletedEntries, Set<String> affectedEntries ) throws ZimbraException
  {
    List<Domain> domainlist = mProvisioning.getAllDomains();
    for( Domain domain : domainlist )
    {
      List<DistributionList> entryList = mProvisioning.getAllDistributionLists(domain);
      for( DistributionList distributionList : entryList )
      {
        try
        {
          Map<String, Object> attrs = new HashMap<String, Object>();

          Set<String> newAttributes = distributionList.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
          ZxUserACEs.removeNONUserACEsFromCollection( newAttributes );
          Object[] newAttrArray = newAttributes.toArray( new Object[newAttributes.size()] );
          attrs.put(ProvisioningImp.A_zimbraACE, newAttrArray);
          mProvisioning.modifyAttrs(distributionList, attrs);

          affectedEntries.add("Distribution List: " + distributionList.getName());
        }
        catch( ZimbraException e )
        {
          nonDeletedEntries.add("Couldn't remove access control entries from distribution list " + distributionList.getName() );
        }
      }
    }
  }

  /**
   * Clears the whole ACE attribute on every zimlet.
   */
  private void removeACEsFromZimlets( List<String> nonDeletedEntries, Set<String> affectedEntries ) throws ZimbraException
  {
    Map<String, Object> attrs = new HashMap<String, Object>();
    attrs.put(ProvisioningImp.A_zimbraACE, null);

    List<Zimlet> zimletList = mProvisioning.listAllZimlets();
    for( Zimlet zimlet : zimletList )
    {
      try
      {
        mProvisioning.modifyAttrs(zimlet, attrs);
        affectedEntries.add("Zimlet: " + zimlet.getName());
      }
      catch( ZimbraException e)
      {
        nonDeletedEntries.add("Couldn't remove access control entries from zimlet " + zimlet.getName() );
      }
    }
  }

  /**
   * Clears the whole ACE attribute on every UC service.
   */
  private void removeACEsFromUCServices( List<String> nonDeletedEntries, Set<String> affectedEntries ) throws ZimbraException
  {
    Map<String, Object> attrs = new HashMap<String, Object>();
    attrs.put(ProvisioningImp.A_zimbraACE, null);

    List<UCService> ucserviceList = mProvisioning.getAllUCServices();
    for( UCService ucService : ucserviceList )
    {
      try
      {
        mProvisioning.modifyAttrs(ucService, attrs);
        affectedEntries.add("UC Service: " + ucService.getName());
      }
      catch( ZimbraException e )
      {
        nonDeletedEntries.add("Couldn't remove access control entries from UC service " + ucService.getName() );
      }
    }
  }

  /**
   * Clears the whole ACE attribute on every XMPP component.
   */
  private void removeACEsFromXMPPComponents( List<String> nonDeletedEntries, Set<String> affectedEntries ) throws ZimbraException
  {
    Map<String, Object> attrs = new HashMap<String, Object>();
    attrs.put(ProvisioningImp.A_zimbraACE, null);

    List<XMPPComponent> XMPPComponentList = mProvisioning.getAllXMPPComponents();
    for( XMPPComponent xmppComponent : XMPPComponentList )
    {
      try
      {
        mProvisioning.modifyAttrs(xmppComponent, attrs);
        affectedEntries.add("XMPP Component: " +xmppComponent.getName());
      }
      catch( ZimbraException e )
      {
        nonDeletedEntries.add("Couldn't remove access control entries from XMPP component " + xmppComponent.getName() );
      }
    }
  }

  /**
   * Clears the whole ACE attribute on every class of service.
   */
  private void removeACEsFromCos( List<String> nonDeletedEntries, Set<String> affectedEntries ) throws ZimbraException
  {
    Map<String, Object> attrs = new HashMap<String, Object>();
    attrs.put(ProvisioningImp.A_zimbraACE, null);

    List<Cos> cosList = mProvisioning.getAllCos();
    for( Cos cos : cosList )
    {
      try
      {
        mProvisioning.modifyAttrs(cos, attrs);
        affectedEntries.add("COS: " + cos.getName());
      }
      catch(ZimbraException e)
      {
        nonDeletedEntries.add("Couldn't remove access control entries from COS " + cos.getName() );
      }
    }
  }

  /**
   * Works on the single global grant entry, so at most one message is added to either collection.
   */
  private void removeACEsFromGlobal( List<String> nonDeletedEntries, Set<String> affectedEntries ) throws ZimbraException
  {
    Map<String, Object> attrs = new HashMap<String, Object>();
    attrs.put(ProvisioningImp.A_zimbraACE, null);

    GlobalGrant global = mProvisioning.getGlobalGrant();
    try
    {
      mProvisioning.modifyAttrs(global, attrs);
      affectedEntries.add("Global");
    }
    catch (ZimbraException e)
    {
      nonDeletedEntries.add("Couldn't remove access control entries from global grants" );
    }
  }

  /**
   * Like removeACEsFromGlobal, but targets the single global config entry.
   */
  private void removeACEsFromConfig( List<String> nonDeletedEntries, Set<String> affectedEntries ) throws ZimbraException
  {
    Map<String, Object> attrs = new HashMap<String, Object>();
    attrs.put(ProvisioningImp.A_zimbraACE, null);

    Config config = mProvisioning.getConfig();
    try
    {
      mProvisioning.modifyAttrs(config, attrs);
      affectedEntries.add("Config");
    }
    catch (ZimbraException e)
    {
      nonDeletedEntries.add("Couldn't remove access control entries from global config");
    }
  }
}
