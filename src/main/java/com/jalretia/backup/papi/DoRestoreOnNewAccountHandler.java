/*
 * Handles a public API request that restores a backed-up account into a new account with a
 * different name, queuing the work as an operation instead of running it inline. The handle method
 * reads the request parameters into a ZERestoreOnNewOperation. When the source is given as a mail
 * address, it first checks the name format, the destination domain's account and COS limits, and
 * that the destination name is free. It then looks the source up in the local backup; if it is
 * missing and several servers are configured, it asks the peers and proxies the whole request to
 * one that reports the account. Otherwise it queues the configured operation and returns its id,
 * this server's name and a monitor command.
 */
package com.jalretia.backup.papi;

import com.google.inject.Inject;
import com.jalretia.backup.BackupModule;
import com.jalretia.backup.ChatBackupHelper;
import com.jalretia.backup.ZEBAccount;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.core.ReportManager;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.AccountAlreadyExistsOnDomainError;
import com.jalretia.lib.Error.AccountLimitReachedOnCOSError;
import com.jalretia.lib.Error.AccountLimitReachedOnDomainError;
import com.jalretia.lib.Error.InvalidAccountNameFormatError;
import com.jalretia.lib.Error.InvalidResponseServerError;
import com.jalretia.lib.Error.UnableToFindAccountOnDateError;
import com.jalretia.lib.Error.UnableToFindDomainError;
import com.jalretia.lib.Error.UnknownException;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.PublicAPIManager;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.GzipStreamWrapper;
import com.jalretia.op.LegacyOperationProxy;
import com.jalretia.op.Operation;
import com.jalretia.op.OperationManager;
import com.jalretia.op.backup.ZERestoreOnNewOperation;
import com.jalretia.op.backup.scan.AccountScanOperationFactory;
import com.jalretia.powerstore.StoreAccessorProvider;
import com.jalretia.powerstore.hsm.BlobMoverExceptionReceiver;
import com.jalretia.powerstore.properties.PowerstoreProperties;
import com.jalretia.utils.CosAccountCounter;
import com.jalretia.utils.DateUtils;
import com.jalretia.utils.DomainAccountCounter;

import java.text.DateFormat;
import java.util.Date;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.Cos;
import org.openzal.zal.DistributionList;
import org.openzal.zal.Domain;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.VolumeManager;
import org.openzal.zal.exceptions.ZimbraException;

public class DoRestoreOnNewAccountHandler extends ZEPAPIHandler {
  private final Provisioning                   mProvisioning;
  private final StoreAccessorProvider mStoreAccessorProvider;
  private final MailboxManager                 mMailboxManager;
  private final BackupProperties               mBackupProperties;
  private final ChatBackupHelper               mChatBackupHelper;
  private final ConfigAccessor                    mConfigAccessor;
  private final ReportManager                     mReportManager;
  private final OperationManager                  mOperationManager;
  private final AccountScanOperationFactory       mAccountScanOperationFactory;
  private final PowerstoreProperties           mPowerstoreProperties;
  private final BlobMoverExceptionReceiver         mExceptionReceiver;
  private final ActivityManager       mActivityManager;
  private final GzipStreamWrapper         mGzipStreamWrapper;
  private final VolumeManager                     mVolumeManager;
  /**
   * Built here rather than injected, and used only to send the hasAccount query to peer servers.
   */
  private final ZEClientHelper mClientHelper;

  /**
   * Guice supplies every collaborator; most are kept only to be passed through to the
   * ZERestoreOnNewOperation built in handle, while Provisioning, BackupProperties, ConfigAccessor
   * and OperationManager are also used directly.
   */
  @Inject
  public DoRestoreOnNewAccountHandler(
    Provisioning provisioning,
    StoreAccessorProvider storeAccessorProvider,
    MailboxManager mailboxManager,
    BackupProperties backupProperties,
    ChatBackupHelper chatBackupHelper,
    ConfigAccessor configAccessor,
    ReportManager reportManager,
    OperationManager operationManager,
    AccountScanOperationFactory accountScanOperationFactory,
    PowerstoreProperties powerstoreProperties,
    BlobMoverExceptionReceiver exceptionReceiver,
    ActivityManager activityManager,
    GzipStreamWrapper gzipStreamWrapper,
    VolumeManager volumeManager)
  {
    mProvisioning                = provisioning;
    mStoreAccessorProvider       = storeAccessorProvider;
    mMailboxManager              = mailboxManager;
    mBackupProperties            = backupProperties;
    mChatBackupHelper            = chatBackupHelper;
    mConfigAccessor              = configAccessor;
    mReportManager               = reportManager;
    mOperationManager            = operationManager;
    mAccountScanOperationFactory = accountScanOperationFactory;
    mPowerstoreProperties        = powerstoreProperties;
    mExceptionReceiver           = exceptionReceiver;
    mActivityManager             = activityManager;
    mGzipStreamWrapper           = gzipStreamWrapper;
    mVolumeManager               = volumeManager;
    mClientHelper                = new ZEClientHelper();
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    // The operation is built first so its human-readable date can be set while parsing and reused
    // in the not-found error messages further down.
    ZERestoreOnNewOperation restOp                  = new ZERestoreOnNewOperation(context.getAuthAccount(), context.getOrigin(), mProvisioning, mMailboxManager, mStoreAccessorProvider, mExceptionReceiver, mBackupProperties, mChatBackupHelper, mReportManager, mOperationManager, mAccountScanOperationFactory, mPowerstoreProperties, mActivityManager, mGzipStreamWrapper, mConfigAccessor, mVolumeManager);
    // srcAccountName is either a mail address or, when it has no '@', a backup account id;
    // dstAccountName names the account to be created.
    String                     srcAccountName       = context.getParameter("srcAccountName");
    String                     dstAccountName       = context.getParameter("dstAccountName");
    // An absent date leaves date null and the label "last available"; a present one is a
    // millisecond epoch count parsed with new Long, so a non-numeric value throws
    // NumberFormatException out of handle.
    String                     dateStr              = context.getParameter("date", null);
    Boolean                    hideInGal            = context.getBoolean("hideInGAL", false);
    boolean                    obeyHSM              = context.getBoolean("obeyHSM", false);
    boolean                    restoreChatBuddies   = context.getBoolean("restoreChatBuddies", false);
    Set<String>                notificationMails    = context.getSet("notificationMails");

    Date date = null;
    if (dateStr != null) {
      date = new Date(new Long(dateStr));

      DateFormat df = DateUtils.createDateFormat();
      restOp.setHumanDate(df.format(date));
    } else {
      restOp.setHumanDate( "last available" );
    }


    ZEBAccount bAccount;
    if (srcAccountName.contains("@")) {
      // Check name format, domain/COS limits and destination existence
      try {
        // Since the name contains '@', atIndex is never negative here; the second test demands at
        // least two characters after it, so "a@b" (length 3, atIndex 1 >= 1) is rejected while
        // "a@bc" (1 >= 2 is false) passes.
        int atIndex = srcAccountName.indexOf('@');
        if (atIndex < 0 || atIndex >= srcAccountName.length() - 2) {
          return encodeError(resp,new InvalidAccountNameFormatError());
        }
        // The domain comes from the destination name, where the new account will live; if
        // dstAccountName has no '@', indexOf gives -1 and the whole name is used as the domain.
        String domainName = dstAccountName.substring(dstAccountName.indexOf('@') + 1);
        Domain                  domain         = mProvisioning.getDomainByName(domainName);
        if (domain == null) {
          return encodeError(resp,new UnableToFindDomainError(domainName));
        }
        DomainAccountCounter accountCounter = new DomainAccountCounter(domain, mProvisioning);
        int maxAccountsOnDomain = accountCounter.getMaxAccountsOnDomain();
        long accountsOnDomain = accountCounter.getAccountsOnDomain();
        // A negative maximum means no limit; otherwise the domain counts as full once the count
        // reaches the maximum, so a maximum of 50 with 50 accounts is rejected and 49 passes.
        if (maxAccountsOnDomain >= 0 && accountsOnDomain >= maxAccountsOnDomain) {
          return encodeError(resp,new AccountLimitReachedOnDomainError(domainName, maxAccountsOnDomain));
        }

        // Check Cos limit
        Cos           cos               = mProvisioning.getCosById(domain.getDomainDefaultCOSId());
        // Only the domain's default COS is checked, and if that COS cannot be found the COS limit
        // check is skipped.
        if (cos != null) {
          CosAccountCounter cosAccountCounter       = new CosAccountCounter(mProvisioning, cos);

          long accountsOnCos    = cosAccountCounter.getAccountsOnCos(domain);
          long maxAccountsOnCos = cosAccountCounter.getMaxAccountsOnCos(domain);

          ZELog.backup.debug(accountsOnCos + " / " + maxAccountsOnCos);
          // Same rule as the domain limit: a negative maximum disables it, and reaching it rejects
          // the request.
          if (maxAccountsOnCos >= 0 && accountsOnCos >= maxAccountsOnCos) {
            return encodeError(resp,new AccountLimitReachedOnCOSError(cos.getName(), domainName, accountsOnCos));
          }
        }

        // Assure that the account name doesn't exist yet.
        try {
          Account                 dstAccount       = mProvisioning.getAccountByName(dstAccountName);
          DistributionList distributionList = mProvisioning.getDistributionListByName(dstAccountName);
          // A distribution list with the same address collides just like an account, so either one
          // blocks the restore.
          if (dstAccount != null || distributionList != null) {
            return encodeError(resp,new AccountAlreadyExistsOnDomainError(dstAccountName, domainName));
          }
        } catch (ZimbraException ex) {
          // A provisioning failure during this lookup is only logged, and the restore goes on as
          // if the name were free.
          ZELog.backup.err(Utils.exceptionToString(ex));
        }

      } catch (Exception e) {
        // Any other exception from the checks becomes an UnknownException carrying the original as
        // its cause, and it is returned as an encoded error rather than thrown.
        ZELog.backup.err(Utils.exceptionToString(e));
        ZxError newEx = new UnknownException();
        newEx.initCause(e);
        return encodeError(resp,newEx);
      }

      // Looks up the source in this node's backup as of the requested date (null matching the
      // "last available" label); a null result means this node does not hold it.
      bAccount = BackupModule.getResourceManager().getBAccountFromName(srcAccountName,date);
    } else {
      // Without '@' the source is treated as an id; when it is found, the name is replaced by the
      // account's mail name for the operation and messages, and when it is not, the id is kept for
      // the peer query and error text.
      bAccount = BackupModule.getResourceManager().getBAccountFromId(srcAccountName);
      srcAccountName = bAccount != null ? bAccount.getMailName() : srcAccountName;
    }
    // With exactly one configured server there is nowhere else to look; otherwise a missing
    // account triggers a query to the other servers.
    if (mConfigAccessor.getServerList().length != 1 && bAccount == null) {
      //Checking other servers to find the target account:
      String currentServer = mConfigAccessor.getCurrentServer();
      JSONObject request = new JSONObject();
      request.put("module", "ZxBackup");
      request.put("action", "hasAccount");
      request.put("date", dateStr);
      request.put("accountName", srcAccountName);
      boolean found = false;
      String targetServer = null;
      // Peers are tried in list order, and the current server is skipped.
      for (String server : mConfigAccessor.getServerList()) {
        if (!server.equals(currentServer)) {
          ZELinkStream            stream                  = mClientHelper.sendRequestTo(request, server);
          try {
            JSONObject                      info                    = stream.getJSON();
            // An ok reply without the account moves on to the next peer via continue; an ok reply
            // with it records the peer and stops the loop.
            if (info.optBoolean("ok", false)) {
              if (info.getJSONObject("response").getBoolean("accountFound")) {
                found = true;
                targetServer = server;
                break;
              }
              continue;
            } else {
              // A peer that replies with an error has its error and exception copied into resp
              // with ok false, and the break after the finally block ends the search there, so
              // later peers are not asked.
              String error = info.optString("error",null);
              String exception = info.optString("exception", null);
              resp.json().put("error", error);
              resp.json().put("exception", exception);
              resp.json().put("ok", false);
            }
          } catch (JSONException ex) {
            // An unparsable reply aborts the whole request by throwing InvalidResponseServerError
            // naming that peer.
            ZxError newEx = new InvalidResponseServerError(server);
            newEx.initCause(ex);
            throw newEx;
          } finally {
            // Closing in finally releases the stream on every exit from the try: break, continue,
            // fall-through or throw.
            stream.close();
          }
          break;
        }
      }
      if (found) {
        // The original request is forwarded to the peer that has the account, and its JSON reply
        // is returned as this response.
        JSONObject info = PublicAPIManager.proxyRequest(context, targetServer);
        resp.set(info);
        return resp;
      } else {
        // Reached both when no peer had the account and when a peer replied with an error.
        return encodeError(resp,new UnableToFindAccountOnDateError(srcAccountName,  restOp.getHumanDate()));
      }
    } else if (bAccount == null) {
      return encodeError(resp,new UnableToFindAccountOnDateError(srcAccountName, restOp.getHumanDate()));
    }
    //The account was found on this server

    restOp.setBackupPath( mBackupProperties.getBackupPath() );
    // From here on, bAccount is non-null; its id identifies the backup source, while
    // srcAccountName holds the address or the resolved mail name.
    restOp.setSrcAccountId(bAccount.getZimbraId());
    restOp.setSrcAccountName(srcAccountName);
    restOp.setDstAccountName(dstAccountName);
    restOp.setHideInGAL(hideInGal);
    restOp.setDate(date);
    restOp.addAdditionalNotificationEmail(notificationMails);
    // Notification is always on for this request; notificationMails are added as extra recipients.
    restOp.setMustNotify(true);
    restOp.setRestoreChatBuddies(restoreChatBuddies);
    restOp.setObeyHSM(obeyHSM);
    restOp.setUserOperation(true);

    // The legacy operation is wrapped so the OperationManager can queue it, and all setters run
    // first so the queued operation is fully configured.
    Operation operation = new LegacyOperationProxy(restOp);
    mOperationManager.queueOperation(operation);

    JSONObject response = new JSONObject();
    // The same UUID is returned as operationId and embedded in the monitor command the caller can
    // run to follow progress.
    response.put("operationId", restOp.getUUId().toString());
    response.put("server", mConfigAccessor.getCurrentServer());
    response.put("monitorCommand", "zxsuite backup monitor " + restOp.getUUId().toString());
    resp.json().put("response", response);
    resp.setOk();

    return resp;
  }
}
