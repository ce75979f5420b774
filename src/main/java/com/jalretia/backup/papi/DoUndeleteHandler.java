/*
 * Handles a public API request to undelete items of one account within an optional date window,
 * running the work as a queued ZEUndeleteOperation. The handle method parses the start and end
 * dates into a human-readable range and resolves the account through provisioning to read its mail
 * host. When that host is another server, the whole request is proxied there and its reply
 * returned. On this server the operation is configured and queued, and its id, server name and
 * monitor command are returned.
 */
package com.jalretia.backup.papi;

import com.google.inject.Inject;
import com.jalretia.backup.ChatBackupHelper;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.core.ReportManager;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.UnknownException;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.PublicAPIManager;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.vfs.GzipStreamWrapper;
import com.jalretia.op.LegacyOperationProxy;
import com.jalretia.op.Operation;
import com.jalretia.op.OperationManager;
import com.jalretia.op.backup.ZEUndeleteOperation;
import com.jalretia.op.backup.scan.AccountScanOperationFactory;
import com.jalretia.powerstore.StoreAccessorProvider;
import com.jalretia.powerstore.hsm.BlobMoverExceptionReceiver;
import com.jalretia.powerstore.properties.PowerstoreProperties;
import com.jalretia.utils.DateUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.VolumeManager;
import org.openzal.zal.exceptions.ZimbraException;

public class DoUndeleteHandler extends ZEPAPIHandler {
  private final Provisioning               mProvisioning;
  private final MailboxManager             mMailboxManager;
  private final StoreAccessorProvider mStoreAccessorProvider;
  private final BlobMoverExceptionReceiver     mExceptionReceiver;
  private final BackupProperties           mBackupProperties;
  private final ChatBackupHelper           mChatBackupHelper;
  private final ReportManager              mReportManager;
  private final OperationManager           mOperationManager;
  private final AccountScanOperationFactory mAccountScanOperationFactory;
  private final PowerstoreProperties       mPowerstoreProperties;
  private final ActivityManager            mActivityManager;
  private final GzipStreamWrapper     mGzipStreamWrapper;
  private final ConfigAccessor                mConfigAccessor;
  private final VolumeManager mVolumeManager;

  /**
   * Dependencies are only stored; all of them are passed through to the ZEUndeleteOperation, and
   * Provisioning, BackupProperties and OperationManager are also used directly in handle.
   */
  @Inject
  public DoUndeleteHandler(
    Provisioning provisioning,
    MailboxManager mailboxManager,
    StoreAccessorProvider storeAccessorProvider,
    BackupProperties backupProperties,
    ChatBackupHelper chatBackupHelper,
    ReportManager reportManager,
    OperationManager operationManager,
    AccountScanOperationFactory accountScanOperationFactory,
    PowerstoreProperties powerstoreProperties,
    BlobMoverExceptionReceiver exceptionReceiver,
    ActivityManager activityManager,
    GzipStreamWrapper gzipStreamWrapper,
    ConfigAccessor configAccessor,
    VolumeManager volumeManager)
  {
    mProvisioning                = provisioning;
    mMailboxManager              = mailboxManager;
    mStoreAccessorProvider       = storeAccessorProvider;
    mExceptionReceiver           = exceptionReceiver;
    mBackupProperties            = backupProperties;
    mChatBackupHelper            = chatBackupHelper;
    mReportManager               = reportManager;
    mOperationManager            = operationManager;
    mAccountScanOperationFactory = accountScanOperationFactory;
    mPowerstoreProperties        = powerstoreProperties;
    mActivityManager             = activityManager;
    mGzipStreamWrapper           = gzipStreamWrapper;
    mConfigAccessor              = configAccessor;
    mVolumeManager               = volumeManager;
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    // The operation is created before the account lookup, so it also exists for requests that end
    // up proxied or rejected; only its human date is set before that point.
    ZEUndeleteOperation restOp            = new ZEUndeleteOperation( mMailboxManager, mExceptionReceiver, context.getAuthAccount(), context.getOrigin(), mProvisioning, mStoreAccessorProvider, mBackupProperties, mChatBackupHelper, mReportManager, mOperationManager, mAccountScanOperationFactory, mPowerstoreProperties, mConfigAccessor, mActivityManager, mGzipStreamWrapper, mVolumeManager );
    String accountName             = context.getParameter("accountName");
    // The default is the string "null", not a null reference, so an absent parameter and a literal
    // "null" in any letter case both mean an open start, and the same holds for endDate.
    String startDateStr            = context.getParameter("startDate", "null");
    String endDateStr              = context.getParameter("endDate", "null");
    Set<String> notificationMails  = context.getSet("notificationMails");
    boolean obeyHSM                = context.getBoolean("obeyHSM", false);

    // Builds the range label: an absent start reads "first available" and an absent end "last
    // available", so with neither given the label is "first available - last available".
    Date startDate = null;
    StringBuilder sb = new StringBuilder();
    if (startDateStr!= null && !startDateStr.equalsIgnoreCase("null")) {
      // A present value is a millisecond epoch count; a non-numeric one throws
      // NumberFormatException from new Long.
      startDate = new Date(new Long(startDateStr));
    	  
      DateFormat df = DateUtils.createDateFormat();
    	  sb.append(df.format(startDate)); 
    } else {
      sb.append("first available");
    }

    sb.append( " - " );
    
    Date endDate = null;
    if (endDateStr!= null && !endDateStr.equalsIgnoreCase("null")) {
      // Parsed the same way as the start; a null endDate leaves the window open at the end.
      endDate = new Date(new Long(endDateStr));
    	  
      DateFormat df = DateUtils.createDateFormat();
    	  sb.append(df.format(endDate)); 
    } else {
      sb.append( "last available" );
    }

    restOp.setHumanDate( sb.toString() );


    String accountServer;
    try {
      // The account must exist in provisioning; a missing one is reported as an encoded
      // UnableToFindAccountError instead of being thrown.
      Account account = mProvisioning.getAccountByName( accountName );
      if ( account == null ) {
        return encodeError(resp,new UnableToFindAccountError( accountName ));
      }
      // The account's mail host decides which server runs the undelete.
      accountServer = account.getAttr( ProvisioningImp.A_zimbraMailHost );
    } catch (ZimbraException ex) {
      // A provisioning failure is rethrown as UnknownException with the original as its cause, not
      // encoded into the response.
      ZxError newEx = new UnknownException();
      newEx.initCause(ex);
      throw newEx;
    }
    if (!accountServer.equals( ZEConfig.getCurrentServer())) {
      // Requests for accounts hosted elsewhere are forwarded to that server, and its JSON reply
      // becomes this response unchanged.
      JSONObject info = PublicAPIManager.proxyRequest(context, accountServer);
      resp.set( info );
    } else {
      //This is the correct server

      restOp.setAdditionalNotificationEmails(notificationMails);
      restOp.setBackupPath(mBackupProperties.getBackupPath());
      restOp.setAccountName(accountName);
      restOp.setUndeleteStartDate(startDate);
      restOp.setUndeleteEndDate(endDate);
      // The single restore date stays null; only the start and end window set above bounds the
      // undelete.
      restOp.setDate( null );
      restOp.setMustNotify(true);
      restOp.setObeyHSM(obeyHSM);
      restOp.setUserOperation(true);

      // All setters run before the proxy is queued so the queued operation sees its full
      // configuration.
      Operation operation = new LegacyOperationProxy(restOp);
      mOperationManager.queueOperation(operation);

      JSONObject response = new JSONObject();
      // The operation's UUID is returned both as operationId and inside the monitor command.
      response.put("operationId", restOp.getUUId().toString());
      response.put("server", ZEConfig.getCurrentServer());
      response.put("monitorCommand", "zxsuite backup monitor " + restOp.getUUId().toString());
      resp.json().put("response", response);
      resp.setOk();
    }

    return resp;
  }
}
