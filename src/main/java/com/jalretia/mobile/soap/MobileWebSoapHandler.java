/*
 * Handles the device requests of an authenticated, non-admin user. handleRequest resolves the
 * target account and its mailbox. For any request other than GetDeviceStatusRequest, it checks
 * that the named device exists before changing it through the device database and the sync
 * engine's caches. It then encodes each stored device with encodeDevice. Any exception, including
 * a missing or unknown device id, goes to the exception container rather than out of the method.
 */
package com.jalretia.mobile.soap;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.engine.authentication.CacheAuthenticationMechanismFactory;
import com.jalretia.mobile.v2.engine.devices.DbDeviceInfo;
import com.jalretia.mobile.v2.engine.devices.DeviceDbManager;
import com.jalretia.mobile.v2.engine.notifier.ChangesCollector;
import com.jalretia.mobile.v2.engine.notifier.ChangesPublisher;
import com.jalretia.mobile.v2.engine.notifier.ObserverKey;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateStoreWriter;

import java.util.Date;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.SoapHandler;
import org.openzal.zal.soap.SoapNode;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.ZimbraContext;
import org.openzal.zal.soap.ZimbraExceptionContainer;

/**
 * The device requests of the user's web client (urn:zimbraSync): list the devices of the account,
 * or remove, suspend, resume or remotely wipe the one named by &lt;device id="..."/&gt;. Every
 * answer lists the account's devices as they are afterwards.
 */
@Singleton
public class MobileWebSoapHandler implements SoapHandler
{
  private final Provisioning                        mProvisioning;
  private final MailboxManager                      mMailboxManager;
  private final DeviceDbManager                     mDeviceDbManager;
  private final SyncStateStoreWriter                mSyncStateStoreWriter;
  private final CacheAuthenticationMechanismFactory mCacheAuthenticationMechanismFactory;
  private final ChangesCollector                    mChangesCollector;
  private final ChangesPublisher                    mChangesPublisher;

  @Inject
  public MobileWebSoapHandler(
    Provisioning provisioning,
    MailboxManager mailboxManager,
    DeviceDbManager deviceDbManager,
    SyncStateStoreWriter syncStateStoreWriter,
    CacheAuthenticationMechanismFactory cacheAuthenticationMechanismFactory,
    ChangesCollector changesCollector,
    ChangesPublisher changesPublisher
  )
  {
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mDeviceDbManager = deviceDbManager;
    mSyncStateStoreWriter = syncStateStoreWriter;
    mCacheAuthenticationMechanismFactory = cacheAuthenticationMechanismFactory;
    mChangesCollector = changesCollector;
    mChangesPublisher = changesPublisher;
  }

  @Override
  public boolean needsAuthentication(ZimbraContext zimbraContext)
  {
    return true;
  }

  @Override
  public boolean needsAdminAuthentication(ZimbraContext zimbraContext)
  {
    return false;
  }

  @Override
  public void handleRequest(
    ZimbraContext zimbraContext,
    SoapResponse soapResponse,
    ZimbraExceptionContainer zimbraExceptionContainer)
  {
    try
    {
      Account account = mProvisioning.getAccountById(zimbraContext.getTargetAccountId());
      Mailbox mailbox = mMailboxManager.getMailboxByAccount(account);
      String request = zimbraContext.getNodeName();

      if( !request.equals("GetDeviceStatusRequest") )
      {
        SoapNode deviceNode = zimbraContext.getSubNode("device");
        // A missing device element or id attribute yields null, and both null and empty ids are
        // rejected below.
        String deviceId = deviceNode == null ? null : deviceNode.getParameter("id", null);
        if( deviceId == null || deviceId.isEmpty() )
        {
          throw new IllegalArgumentException("missing device id");
        }
        // Checks the id against the mailbox's stored devices, so an unknown id fails before any
        // state is touched.
        if( mDeviceDbManager.readDevicesInfo(mailbox, deviceId).isEmpty() )
        {
          throw new IllegalArgumentException("no such device: " + deviceId);
        }

        if( request.equals("RemoveDeviceRequest") )
        {
          // Removal clears in-memory state first: the cached authentication, then the collector
          // and publisher entries for this account-device key, then the sync state. The device row
          // is deleted last.
          ObserverKey key = new ObserverKey(account.getId(), new DeviceId(deviceId));
          // Given only the account, not the device id.
          mCacheAuthenticationMechanismFactory.removeCachedAuthentication(account);
          mChangesCollector.untrack(key);
          mChangesPublisher.abort(key);
          mSyncStateStoreWriter.resetDeviceState(mailbox, new DeviceId(deviceId));
          mDeviceDbManager.removeDevicesFromDB(mailbox, deviceId);
        }
        else if( request.equals("SuspendDeviceRequest") )
        {
          // After the device is marked suspended, the account's cached authentication is dropped
          // as well; resuming does not touch the cache.
          mDeviceDbManager.setDeviceStatus(mailbox, deviceId, DbDeviceInfo.STATUS_DEVICE_SUSPENDED);
          mCacheAuthenticationMechanismFactory.removeCachedAuthentication(account);
        }
        else if( request.equals("ResumeDeviceRequest") )
        {
          mDeviceDbManager.setDeviceStatus(mailbox, deviceId, DbDeviceInfo.STATUS_DEVICE_OK);
        }
        else if( request.equals("RemoteWipeRequest") )
        {
          // Only records the status; nothing here contacts the device.
          mDeviceDbManager.setDeviceStatus(mailbox, deviceId, DbDeviceInfo.STATUS_DEVICE_WIPE_REQUESTED);
        }
        // Logged after the change; any other request name with an existing device id reaches here
        // without changing anything.
        ZELog.mobile.info(request + " for device " + deviceId + " of " + account.getName());
      }

      // A second read, separate from the existence check, so a removed device no longer appears.
      for( DbDeviceInfo deviceInfo : mDeviceDbManager.readDevicesInfo(mailbox) )
      {
        soapResponse.addNode(encodeDevice(deviceInfo));
      }
    }
    catch( Exception ex )
    {
      // Also catches the IllegalArgumentExceptions thrown above, so the caller sees them as
      // request errors through the container.
      zimbraExceptionContainer.setException(ex);
    }
  }

  private static SoapNode encodeDevice(DbDeviceInfo deviceInfo)
  {
    // Every attribute is text; String.valueOf writes null for a missing object.
    SoapNode node = new SoapNode("device");
    node.getParameterMap().put("id", deviceInfo.getDeviceId());
    node.getParameterMap().put("type", String.valueOf(deviceInfo.getDeviceType()));
    node.getParameterMap().put("ua", String.valueOf(deviceInfo.getUserAgent()));
    node.getParameterMap().put("protocol", String.valueOf(deviceInfo.getEasVersion()));
    node.getParameterMap().put("provisionable", String.valueOf(deviceInfo.isProvisionable()));
    node.getParameterMap().put("status", String.valueOf(deviceInfo.getStatus()));
    node.getParameterMap().put("firstReqReceived", seconds(deviceInfo.getFirstSeen()));
    node.getParameterMap().put("lastPolicyUpdate", seconds(deviceInfo.getLastSeen()));
    node.getParameterMap().put("lastUsedDate", seconds(deviceInfo.getLastProtocolUsage()));
    // Written only when positive and as the raw number, unlike the three dates above, which go
    // through seconds.
    if( deviceInfo.getRemoteWipeAck() > 0 )
    {
      node.getParameterMap().put("remoteWipeAckDate", String.valueOf(deviceInfo.getRemoteWipeAck()));
    }
    return node;
  }

  private static String seconds(Date date)
  {
    // Milliseconds since the epoch are divided down to whole seconds, truncating: 90,500 ms gives
    // "90", and a null date gives "0".
    return date == null ? "0" : String.valueOf(date.getTime() / 1000L);
  }
}
