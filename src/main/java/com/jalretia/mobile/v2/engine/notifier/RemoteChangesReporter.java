/*
 * Sends a device's changed folders back to the mail host of the source account as a ZxLink
 * "reportRemoteChanges" request. reportChanges looks up the account, builds a JSON header, writes
 * it and reads one reply packet whose "ok" flag decides success. Errors raised inside the request
 * are logged and not passed to the caller. The stream is returned to the provider on every path,
 * including after it was closed.
 */
package com.jalretia.mobile.v2.engine.notifier;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.core.services.zxlink.ZxLinkStreamProvider;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;

import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;

@Singleton
public class RemoteChangesReporter
{
  private final Provisioning            mProvisioning;
  private final ZxLinkStreamProvider    mZxLinkStreamProvider;

  @Inject
  public RemoteChangesReporter(
    Provisioning provisioning,
    ZxLinkStreamProvider zxLinkStreamProvider )
  {
    mProvisioning = provisioning;
    mZxLinkStreamProvider = zxLinkStreamProvider;
  }

  public void reportChanges(
    String sourceAccountId,
    String mRemoteAccountId,
    DeviceId deviceId,
    List<ItemId> folderChanges )
  {
    // An unknown source account ends the call silently, with no request sent.
    Account accountToReport = mProvisioning.getAccountById( sourceAccountId );
    if (accountToReport == null)
    {
      return;
    }

    try
    {
      JSONObject request = new JSONObject();
      request.put( "zxlink", "true" );
      request.put( "module", "ZxMobile" );
      // The action name comes from ReportRemoteChangesHandler, so the handler on the receiving
      // host matches this request.
      request.put( "action", ReportRemoteChangesHandler.ACTION );
      request.put( "accountId", sourceAccountId );
      request.put( "remoteAccountId", mRemoteAccountId );
      request.put( "deviceId", deviceId.getCompleteDeviceId() );
      request.put( "folderChanges", folderChanges );

      // The target is the source account's own mail host, not the host of the remote account whose
      // folders changed.
      ZELinkStream stream = mZxLinkStreamProvider.getStreamTo( accountToReport.getMailHost() );
      try
      {
        stream.writeHeader( request );
        stream.writeEndOfPacket();

        // With no reply packet the stream is closed and the method returns, but the finally block
        // still pushes it back to the provider.
        if( !stream.readPacket() )
        {
          ZELog.mobile.warn( "Unable to report changes to remote server " + accountToReport.getMailHost() );
          stream.close();
          return;
        }

        JSONObject response = stream.getJSON();
        // A reply without an "ok" field counts as a failure, which is only logged.
        if( !response.optBoolean( "ok", false ) )
        {
          ZELog.mobile.warn( "Unable to report changes to remote server " + accountToReport.getMailHost() );
        }
      }
      catch(Exception ex)
      {
        ZELog.mobile.warn( "Unable to report remote changes to remote server " + accountToReport.getMailHost() );
        ZELog.mobile.debug( Utils.exceptionToString( ex ) );
        stream.close();
        // The rethrown exception reaches the outer catch, so one failure is logged twice and then
        // swallowed.
        throw ex;
      }
      finally
      {
        // Runs after the early return and after the rethrow too, so the stream is handed back even
        // when closed.
        mZxLinkStreamProvider.pushStream( stream, accountToReport.getMailHost() );
      }
    }
    catch (Exception e)
    {
      ZELog.mobile.warn( "Unable to report remote changes to remote server " + accountToReport.getMailHost() );
      ZELog.mobile.debug( Utils.exceptionToString( e ) );
    }
  }

  public void reportTimeout()
  {

  }
}
