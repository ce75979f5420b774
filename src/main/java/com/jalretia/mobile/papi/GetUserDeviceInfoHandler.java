/*
 * Answers the getUserDeviceInfo API call by listing the mobile devices recorded for one account.
 * handle resolves the account from the accountName parameter. When the account's mail host is
 * another server, it forwards the whole request there. Otherwise it reads the device rows for the
 * account's mailbox and encodes each one as a JSON object.
 */
package com.jalretia.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.PublicAPIManager;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.mobile.v2.engine.devices.DbDeviceInfo;
import com.jalretia.mobile.v2.engine.devices.DeviceDbManager;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class GetUserDeviceInfoHandler extends ZEPAPIHandler {

  private final ConfigAccessor   mConfigAccessor;
  private final MailboxManager   mMailboxManager;
  private final DeviceDbManager  mDeviceDbManager;
  private final Provisioning mProvisioning;

  @Inject public GetUserDeviceInfoHandler( ConfigAccessor configAccessor,
      Provisioning provisioning, MailboxManager mailboxManager,
      DeviceDbManager deviceDbManager ) {
    mProvisioning = provisioning;
    mConfigAccessor = configAccessor;
    mMailboxManager = mailboxManager;
    mDeviceDbManager = deviceDbManager;
  }

  /**
   * There are three early returns. An unknown account gives UnableToFindAccountError. A remote
   * mail host gives the forwarded JSON, marked ok. A ZimbraException from the lookup, mailbox or
   * device reads is turned into an error response by encodeException. ZxError and JSONException
   * are not caught here and reach the caller.
   */
  @Override public ZEPAPIResponse handle( ZEPAPIContext context )
    throws ZxError, JSONException {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    try {
      String accountName = context.getParameter( "accountName" );
      Account account = mProvisioning.getAccountByName( accountName );
      if ( account == null ) {
        return encodeError( new UnableToFindAccountError( accountName ) );
      }
      // Device rows are only read on the server whose hostname equals the account's mail host. On
      // a mismatch the remote result is copied into resp unchanged.
      if ( !account.getMailHost().equals( mConfigAccessor.getHostname() ) ) {
        JSONObject result = PublicAPIManager.proxyRequest(context, account.getMailHost() );
        resp.set( result );
        return resp.setOk();
      }

      Mailbox mbox = mMailboxManager.getMailboxByAccount( account );

      JSONArray jSessions = new JSONArray();

      // An account with no recorded devices yields an empty devices array, still reported as ok.
      for ( DbDeviceInfo device : mDeviceDbManager.readDevicesInfo( mbox ) ) {
        JSONObject jDevice = new JSONObject();
        // Both dates are emitted as their numeric getTime() values. Every device object repeats
        // the account's cn, name and mail host.
        long lastSeen = device.getLastSeen().getTime();
        jDevice.put( "accountName", account.getCn() );
        jDevice.put( "accountEmail", account.getName() );
        jDevice.put( "deviceId", device.getDeviceId() );
        jDevice.put( "deviceType", device.getDeviceType() );
        jDevice.put( "userAgent", device.getUserAgent() );
        jDevice.put( "firstSeen", device.getFirstSeen().getTime() );
        jDevice.put( "lastSeen", lastSeen );
        jDevice.put( "protocolVersion", device.getEasVersion().toString() );
        jDevice.put( "server", account.getMailHost() );
        jDevice.put( "status", device.getStatus() );

        jSessions.put( jDevice );
      }

      // The resulting shape is {"response": {"devices": [...]}} inside the response JSON.
      resp.json().put(
          "response",
          new JSONObject()
              .put( "devices", jSessions )
      );

    } catch ( ZimbraException ex ) {
      return encodeException( ex );
    }
    return resp.setOk();
  }

  /**
   * Both overrides return constants: false for needsModuleEnabled and true for
   * allowDelegatedAdmin. The base handler acts on these flags.
   */
  @Override public boolean needsModuleEnabled() {
    return false;
  }

  @Override public boolean allowDelegatedAdmin( ZEPAPIContext context ) {
    return true;
  }
}
