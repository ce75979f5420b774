/*
 * Answers a remote change probe that arrives on a ZxLink stream by rebuilding the request's
 * Context and sync state locally, then running a LocalChangesProbe against the local mailbox. It
 * reads the source and target accounts, a context object with the EAS version, device and
 * plain-text request fields, the sync state key and an optional time window. It then writes back a
 * single JSON header holding the boolean hasChanges. Missing required keys surface to the caller
 * as JSONException or as the declared sync-state errors, and in that case no reply is written.
 */
package com.jalretia.mobile.v2.engine.assembler;

import com.google.inject.Inject;
import com.jalretia.lib.Error.InvalidPacketError;
import com.jalretia.lib.Error.InvalidSyncKeyError;
import com.jalretia.lib.Error.UnableToDecodeSyncState;
import com.jalretia.lib.Error.UnableToFindSyncState;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.requests.PlainTextClientRequestOperationParameters;
import com.jalretia.mobile.v2.engine.itemprovider.ItemProviderFactory;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateKey;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateStoreReader;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateWritable;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

public class RemoteChangesProbeHandler
{
  private final Provisioning mProvisioning;
  private final ItemProviderFactory mItemProviderFactory;
  private final MailboxManager mMailboxManager;
  private final SyncStateStoreReader mSyncStateStoreReader;
  private final Clock mClock;

  @Inject
  public RemoteChangesProbeHandler(
      final Provisioning provisioning,
      final ItemProviderFactory itemProviderFactory,
      final MailboxManager mailboxManager,
      final SyncStateStoreReader syncStateStoreReader,
      final Clock clock
  )
  {
    mProvisioning = provisioning;
    mItemProviderFactory = itemProviderFactory;
    mMailboxManager = mailboxManager;
    mSyncStateStoreReader = syncStateStoreReader;
    mClock = clock;
  }

  public void handleRequest(final ZELinkStream linkStream)
      throws InvalidSyncKeyError, UnableToDecodeSyncState, UnableToFindSyncState, InvalidPacketError,
      JSONException
  {
    final JSONObject requestObject = linkStream.getJSON();
    final Account sourceAccount =
        mProvisioning.getAccountById(requestObject.getString("account"));
    final Account accountTarget =
        mProvisioning.getAccountById(requestObject.getString("targetAccount"));

    // The context must arrive as a nested JSON object; the cast fails for any other value.
    final JSONObject jsonObject = (JSONObject) requestObject.get("context");
    final int major = jsonObject.getJSONObject("easVersion").getInt("major");
    final int minor = jsonObject.getJSONObject("easVersion").getInt("minor");
    final JSONObject extraInfoJSONObject = jsonObject.getJSONObject("extraInfo");
    final String itemId = extraInfoJSONObject.getString("itemId");
    final boolean multipart = extraInfoJSONObject.getBoolean("multipart");
    final String attachmentName =
        extraInfoJSONObject.getString("attachmentName");
    // The attachment name, item id and multipart flag come from extraInfo, while the third
    // argument is fixed to true for every probe.
    final PlainTextClientRequestOperationParameters plainTextClientRequestOperationParameters =
        new PlainTextClientRequestOperationParameters(
            attachmentName,
            itemId,
            true,
            multipart
        );
    final DeviceId deviceId = new DeviceId(jsonObject.getString("deviceId"));
    final Context context = new Context(
        jsonObject.getString("username"),
        jsonObject.getString("password"),
        jsonObject.getString("userAgent"),
        jsonObject.getString("commandType"),
        jsonObject.getString("deviceId"),
        jsonObject.getString("proxyIpAddress"),
        jsonObject.getString("originalIpAddress"),
        jsonObject.getString("deviceType"),
        new EasVersion("" + major + minor),
        jsonObject.getString("policyKey"),
        plainTextClientRequestOperationParameters,
        sourceAccount,
        accountTarget
    );

    final SyncStateKey syncStateKey = SyncStateKey.fromString(requestObject.getString("syncStateKey"));
    // The mailbox whose sync state is read is the one named inside the sync state key, not the
    // source or target account from the request.
    final Account account = mProvisioning.getAccountById(syncStateKey.getAccountId());
    final Mailbox mailbox = mMailboxManager.getMailboxByAccount(account);
    // An absent time window defaults to 0.
    long timeWindow = requestObject.optLong("timeWindow",0L);

    // The stored state is turned into a writable copy, with the requested time window applied
    // before probing.
    final SyncStateWritable syncStateReadable = mSyncStateStoreReader
        .readSyncState(
            mailbox,
            deviceId,
            syncStateKey,
            syncStateKey.getFolderId()
        ).createWritableSyncState(mClock).setTimeWindow(timeWindow);
    // When the requested window differs from the window of the stored original, the sequence
    // restarts at 0; with no original, or with an unchanged window, the stored sequence is kept.
    if(syncStateReadable.hasOriginal() && syncStateReadable.getTimeWindow() != syncStateReadable.getOriginalState().getTimeWindow())
    {
      syncStateReadable.setSequence(0);
    }
    final LocalChangesProbe localChangesProbe = new LocalChangesProbe(
        mItemProviderFactory,
        mailbox,
        syncStateReadable,
        new OperationContext(account),
        context
    );
    final JSONObject answer = new JSONObject();
    // The reply carries only the probe's boolean, under the same hasChanges key the requesting
    // side reads.
    answer.put("hasChanges", localChangesProbe.hasChanges());
    linkStream.writeHeader(answer);
    linkStream.writeEndOfPacket();
  }
}
