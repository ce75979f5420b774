/*
 * Admin API handler that dry-runs an ActiveSync sync for an account and reports, per folder state,
 * how many items a device would get as new, modified, deleted or out of retention. States come
 * either from the device's stored states (getSyncStates, starting at the root folder) or, for the
 * device id "new", from states built in memory for each folder SyncFolderIterator yields
 * (createFakeStates). Each state goes to an ItemProvider with a Context carrying the request's
 * deviceType and EAS 14.0, and its four iterators are drained by count. Each folder's totals
 * become one JSON object in the SimulationResults array.
 */
package com.jalretia.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToDecodeSyncState;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.UnableToFindSyncState;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.parsers.syncutil.SupportedSync;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.itemprovider.ItemProvider;
import com.jalretia.mobile.v2.engine.itemprovider.ItemProviderFactory;
import com.jalretia.mobile.v2.engine.itemprovider.SyncFolderIterator;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateKey;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadable;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadableImpl;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateStoreReader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.Folder;
import org.openzal.zal.Item;
import org.openzal.zal.ItemInfo;
import org.openzal.zal.ItemStatus;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class DoSimulateSyncHandler extends ZEPAPIHandler
{
  /**
   * 86,400,000 ms as a long, so days * MILLIS_IN_A_DAY is a long product: 30 days gives
   * 2,592,000,000, which would overflow an int.
   */
  private static final long MILLIS_IN_A_DAY = 1000 * 60 * 60 * 24;
  private final Provisioning mProvisioning;
  private final ItemProviderFactory mItemProviderFactory;
  private final SyncStateStoreReader mSyncStateStoreReader;
  private MailboxManager mMailboxManager;

  @Inject
  public DoSimulateSyncHandler(
      Provisioning provisioning,
      ItemProviderFactory itemProviderFactory,
      SyncStateStoreReader syncStateStoreReader,
      MailboxManager mailboxManager
  )
  {
    mProvisioning = provisioning;
    mItemProviderFactory = itemProviderFactory;
    mSyncStateStoreReader = syncStateStoreReader;
    mMailboxManager = mailboxManager;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    try
    {
      String accountName = context.getParameter("accountName");
      String deviceId = context.getParameter("deviceId");
      // Only used when building in-memory states for the "new" device; defaults to true.
      boolean initial = context.getBoolean("initial", true);
      String deviceType = context.getParameter("deviceType", "");

      Context contextMob = new Context("username", "password", "userAgent", "commandType",
              "deviceId", "sourceIp", "originalIp", deviceType, EasVersion.EAS_140, "", null, null
      );

      Account account = mProvisioning.getAccountByName(accountName);
      if (account == null)
      {
        return encodeError(new UnableToFindAccountError(accountName));
      }

      OperationContext operationContext = new OperationContext(account);
      Mailbox mbox = mMailboxManager.getMailboxByAccount(account);
      OperationContext zContext = new OperationContext(account);
      JSONArray syncInformations = new JSONArray();
      // Optional; when absent, no time window is applied and DaysToSynchronize is reported as
      // null.
      Integer days = context.getInteger("days", null);

      Optional<Long> timeWindow;
      if (days == null)
      {
        timeWindow = new Optional<Long>();
      }
      else
      {
        // For example days = 7 gives a window of 604,800,000 ms.
        timeWindow = new Optional<Long>(days * MILLIS_IN_A_DAY);
      }

      // "new" simulates a device that has never synchronized
      Map<String, SyncStateReadable> states;
      if (deviceId.equalsIgnoreCase("new"))
      {
        states = createFakeStates(mbox, zContext, initial, timeWindow);
      }
      else
      {
        states = getSyncStates(mbox, deviceId, timeWindow);
      }

      for (String key : states.keySet())
      {
        SyncStateReadable syncState = states.get(key);

        ItemProvider provider;
        provider = mItemProviderFactory.createItemProvider(mbox, operationContext, syncState, contextMob);

        // Each iterator is walked to its end just to count it, so the cost grows with the number
        // of items in the folder.
        int newItems = count(provider.newItemsIterator());
        int modifiedItems = count(provider.modifiedItemsIterator());
        int deletedItems = count(provider.deletedItemsIterator());
        int outOfRetention = count(provider.softdeletedItemsIterator());

        JSONObject obj = new JSONObject();

        String folderPath = "unknown";
        try
        {
          Folder folder = mbox.getFolderById(zContext, syncState.getFolderId().getItemId());
          folderPath = folder.getPath();
        }
        catch (Throwable ignore)
        {
          // the path stays "unknown"
        }

        // Keys in the output match the map keys built by getSyncStates and createFakeStates.
        obj.put("SyncKey", syncState.key().toString());
        obj.put("FolderId", syncState.getFolderId());
        obj.put("FolderPath", folderPath);
        obj.put("FolderType", Item.getNameForType(syncState.getFolderType()));
        obj.put("Sequence", syncState.getSequence());
        obj.put("DaysToSynchronize", days);
        obj.put("BadItems", syncState.getBadItems());
        obj.put("NewItems", newItems);
        obj.put("ModifiedItems", modifiedItems);
        obj.put("DeletedItems", deletedItems);
        obj.put("OutOfRetention", outOfRetention);
        syncInformations.add(obj);
      }
      // Results sit under response.SimulationResults, one entry per state in whatever order the
      // HashMap yields.
      resp.json().put("response", new JSONObject().put("SimulationResults", syncInformations));
      resp.setOk();
    }
    catch (ZimbraException ex)
    {
      return encodeException(ex);
    }
    return resp;
  }

  /**
   * Reads the latest stored root-folder state for the device, then the latest state of each item
   * id that root state lists, skipping ids with a mountpoint. A missing or undecodable root state
   * propagates as UnableToFindSyncState or UnableToDecodeSyncState, while failures on child
   * folders are swallowed. The root state is stored as read; child states get the time window when
   * one was given. Entries are keyed by the state key's string, so states with the same key
   * collapse into one.
   */
  private Map<String, SyncStateReadable> getSyncStates(
      Mailbox mbox,
      String rawDeviceId,
      Optional<Long> timeWindow
  ) throws UnableToDecodeSyncState, UnableToFindSyncState
  {
    Map<String, SyncStateReadable> stateMap = new HashMap<String, SyncStateReadable>();
    DeviceId deviceId = new DeviceId(rawDeviceId);
    SyncStateReadable rootState = mSyncStateStoreReader.readMostRecentSyncState(mbox, deviceId, SyncStateKey.ID_FOLDER_ROOT);
    stateMap.put(rootState.key().toString(), rootState);
    for (ItemId itemId : rootState.getItems().keySet())
    {
      try
      {
        if (!itemId.hasMountpoint())
        {
          SyncStateReadable state = mSyncStateStoreReader.readMostRecentSyncState(mbox, deviceId, itemId);
          stateMap.put(state.key().toString(),
                  timeWindow.hasValue() ?
                          state.createWithTimeWindow(timeWindow.getValue())
                          : state
          );
        }
      }
      catch (Exception ie)
      {
        // folders whose state can't be read are skipped
      }
    }
    return stateMap;
  }

  /**
   * Counts by consuming the iterator, which is exhausted afterwards and can't be reused.
   */
  private int count(Iterator<ItemInfo> it)
  {
    int counter = 0;
    while (it.hasNext())
    {
      counter++;
      it.next();
    }
    return counter;
  }

  /**
   * Builds one state per folder from SyncFolderIterator, with empty item and bad-item collections
   * and the folder's default view as its type. Sequence and last modification are fixed values,
   * and the time window is 0 when absent. Keys are derived from the mailbox's account id and the
   * folder id.
   */
  private Map<String, SyncStateReadable> createFakeStates(Mailbox mbox, OperationContext zContext, boolean initial, Optional<Long> timeWindow) throws ZimbraException
  {
    Map<String, SyncStateReadable> states = new HashMap<String, SyncStateReadable>();
    String accountId = mbox.getAccountId();
    Iterator<Folder> folderIterator = new SyncFolderIterator(mbox, zContext);
    while (folderIterator.hasNext())
    {
      Folder folder = folderIterator.next();
      // initial = true gives sequence 0, false gives 1; the same flag is also passed into the
      // state itself.
      int sequence = initial ? 0 : 1;
      long lastModification = 0;
      SyncStateReadable syncState = new SyncStateReadableImpl(
              SyncStateKey.createSyncKey(accountId, new ItemId(folder.getId())),
              new HashMap<ItemId, ItemStatus>(),
              new HashSet<ItemId>(),
              folder.getDefaultView(),
              "f05460b2622f19a08c3c5aef60d87e3fd37bff13",
              sequence,
              lastModification,
              timeWindow.optValue(0L),
              initial,
              new SupportedSync(),
              false
      );
      states.put(syncState.key().toString(), syncState);
    }
    return states;
  }
}
