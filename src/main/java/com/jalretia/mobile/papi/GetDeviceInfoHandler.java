/*
 * Reports on one device of one account. Stored device record fields are added when a match exists,
 * and with verbose set a per-folder breakdown is added from the device's most recent sync states.
 * handle resolves the account and mailbox. writeInfoFromSyncState walks the folders listed in the
 * root sync state to fill "folders" and "numSyncedFolders", and writeInfoFromFullDeviceInfo adds
 * fields from the first record found through getDeviceIterator. Both writers add keys to one
 * JSONObject, which becomes "response", and any throwable makes the whole call an error response.
 */
package com.jalretia.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToDecodeSyncState;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.UnableToFindSyncState;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.FilterIsEqualTo;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.parsers.syncutil.SupportedSync;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.devices.DbDeviceInfo;
import com.jalretia.mobile.v2.engine.devices.DeviceTracker;
import com.jalretia.mobile.v2.engine.devices.FullDeviceInfo;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateKey;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadable;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateStoreReaderImpl;

import java.util.Date;
import java.util.Iterator;

import org.jetbrains.annotations.Nullable;
import org.openzal.zal.Account;
import org.openzal.zal.MailItemType;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;

public class GetDeviceInfoHandler extends ZEPAPIHandler
{
  private final Provisioning                  mProvisioning;
  private final MailboxManager                mMailboxManager;
  private final DeviceTracker                 mDeviceTracker;
  /**
   * Reads the most recent sync state for a device and folder; it is used both for the root folder
   * and for each folder the root lists.
   */
  private SyncStateStoreReaderImpl mSyncStateReadable;

  @Inject
  public GetDeviceInfoHandler(
    Provisioning provisioning,
    MailboxManager mailboxManager,
    DeviceTracker onlineDeviceTracker,
    SyncStateStoreReaderImpl syncStateReadable)
  {
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mDeviceTracker = onlineDeviceTracker;
    mSyncStateReadable = syncStateReadable;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError,JSONException
  {
    final ZEPAPIResponse resp = new ZEPAPIResponse();

    try
    {
      String accountName = context.getParameter("accountName");
      String deviceId = context.getParameter("deviceId");
      boolean verbose = context.getBoolean("verbose",false);

      Account account = mProvisioning.getAccountByName(accountName);

      JSONObject response = new JSONObject();

      if( account == null )
      {
        return encodeError(new UnableToFindAccountError(accountName));
      }

      DeviceId lDeviceId = new DeviceId(deviceId);
      Mailbox mailbox = mMailboxManager.getMailboxByAccount(account);

      if (verbose)
      {
        // Only the verbose output reads the root sync state, so a device without one still gets
        // its stored data.
        SyncStateReadable mostRecentRoot = mSyncStateReadable.readMostRecentSyncState(mailbox,lDeviceId, SyncStateKey.ID_FOLDER_ROOT);
        // If the root sync state cannot be read, the exception reaches the catch below and the
        // whole request fails, unlike per-folder failures, which are skipped.
        writeInfoFromSyncState(mailbox,lDeviceId,mostRecentRoot,response);
      }
      // When no stored record matches, no device keys are added, yet the response is still marked
      // OK.
      writeInfoFromFullDeviceInfo(response,account,deviceId);

      resp.json().put("response",response);

      resp.setOk();
    }
    catch( Throwable ex )
    {
      // Catching Throwable covers runtime errors as well as lookup failures, so every failure
      // becomes an encoded error response.
      return encodeException(ex);
    }

    return resp;
  }

  /**
   * Copies the first matching device record into the response. lastPingTimeoutSecs is the stored
   * ping timeout divided by 1000, so 90000 gives 90.
   */
  private void writeInfoFromFullDeviceInfo(JSONObject response, Account account, String deviceId)
  {
    FullDeviceInfo fullDeviceInfo = getFullDeviceInfo(response, account, deviceId);

    if( fullDeviceInfo != null )
    {
      response.put("lastSeen",fullDeviceInfo.getLastSeen());
      response.put("firstSeen",fullDeviceInfo.getFirstSeen());
      response.put("easVersion",fullDeviceInfo.getEasVersion().toString());
      response.put("deviceId",fullDeviceInfo.getDeviceId());
      response.put("userAgent",fullDeviceInfo.getUserAgent());
      response.put("lastPingTimeoutSecs",fullDeviceInfo.getLastPingTimeout()/1000);
      response.put("status",fullDeviceInfo.getStatusString());
    }
  }

  /**
   * Returns the first device from getDeviceIterator, or null when none matches; any further
   * matches are ignored.
   */
  @Nullable
  private FullDeviceInfo getFullDeviceInfo(JSONObject response, Account account, String deviceId)
  {
    Iterator<FullDeviceInfo> deviceInfo = getDeviceIterator(account,deviceId);

    if (deviceInfo.hasNext()) {
      return deviceInfo.next();
    }
    return null;
  }

  /**
   * Builds one entry per folder in the root sync state, keyed by the folder's path and filled from
   * that folder's own most recent sync state. numSyncedFolders counts every root item, including
   * folders left out of "folders".
   */
  private void writeInfoFromSyncState(Mailbox mailbox, DeviceId deviceId, SyncStateReadable mostRecentRoot, JSONObject response)
  {
    JSONObject folders = new JSONObject();

    OperationContext context = mailbox.newOperationContext();

    for (ItemId folderId : mostRecentRoot.getItems().keySet())
    {
      JSONObject folder = new JSONObject();
      String path = mailbox.getFolderById(context, folderId.getItemId()).getPath();

      if (folderId.hasMountpoint())
      {
        folder.put("isMountpoint", true);
        continue;
      }

      folder.put("isMountpoint", false);
      try
      {
        SyncStateReadable currentSyncState = mSyncStateReadable.readMostRecentSyncState(mailbox, deviceId, folderId);
        byte folderType = currentSyncState.getFolderType();

        folder.put("type", MailItemType.of(currentSyncState.getFolderType()));
        folder.put("id",currentSyncState.getFolderId());

        // The item count goes under a key chosen by folder type, and any type other than the three
        // listed is counted as emails.
        switch (folderType)
        {
          case 11: // appointments
            folder.put("numAppointments", currentSyncState.getItems().size());
            break;
          case 15: // tasks
            folder.put("numTasks", currentSyncState.getItems().size());
            break;
          case 6: // contacts
            folder.put("numContacts", currentSyncState.getItems().size());
            break;
          default:
            folder.put("numEmails", currentSyncState.getItems().size());
        }

        folder.put("numBadItems", currentSyncState.getBadItems().size());
        long timeWindow = currentSyncState.getTimeWindow();
        // A timeWindow of 0 is reported as "infinite". Otherwise the milliseconds are divided by
        // 86,400,000 with long division, so 1,209,600,000 gives 14 and 36 hours gives 1.
        if (timeWindow == 0)
        {
          folder.put("syncDays", "infinite");
        }
        else
        {
          folder.put("syncDays", timeWindow / (24 * 60 * 60 * 1000));
        }
        folder.put("sequence", currentSyncState.getSequence());
        writeSupported(folder, folderType, currentSyncState.getSupported());
        folder.put("lastModification", currentSyncState.getLastModification());

        folders.put(path, folder);
      }
      catch( UnableToDecodeSyncState | UnableToFindSyncState e )
      {
        // A folder whose sync state is missing or cannot be decoded is left out of "folders", and
        // the request does not fail.
        continue;
      }
    }

    response.put("numSyncedFolders", mostRecentRoot.getItems().size());
    response.put("folders", folders);
  }

  /**
   * Writes "empty" when nothing is supported. Otherwise it writes an array of supported calendar
   * entries for appointment folders (11) or supported contact entries for contact folders (6), and
   * any other folder type gets an empty array.
   */
  private void writeSupported(JSONObject folder, byte folderType, SupportedSync supported)
  {
    if( supported.isEmpty() )
    {
      folder.put("supported", "empty");
    }
    else
    {
      JSONArray supportedJson = new JSONArray();

      if( folderType == 11 )
      {
        for( SupportedSync.SupportedCalendar supportedCalendar : supported.getSupportedCalendar() )
        {
          supportedJson.add(supportedCalendar.toString());
        }
      }

      if( folderType == 6 )
      {
        for( SupportedSync.SupportedContact supportedContact : supported.getSupportedContact() )
        {
          supportedJson.add(supportedContact.toString());
        }
      }

      folder.put("supported", supportedJson);
    }
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }

  /**
   * Asks the tracker for every device that FilterIsEqualTo judges equal to a FullDeviceInfo built
   * from the account's id and the requested device id; the other constructor arguments are fixed
   * values.
   */
  public Iterator<FullDeviceInfo> getDeviceIterator(Account account, String deviceId) {
    FilterIsEqualTo<FullDeviceInfo> filter = new FilterIsEqualTo<>(
      new FullDeviceInfo(
        new DbDeviceInfo(
          account.getId(),
          deviceId,
          "",
          "",
          EasVersion.EAS_141,
          false,
          ((byte) 0),
          1,
          "",
          new Date(),
          new Date(),
          new Date(),
          0,
          ""
        ),
        0,
        false,
        false
      )
    );

    return mDeviceTracker.getAllDevices(filter);
  }
}
