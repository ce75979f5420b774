/*
 * Asks a remote mail host over a ZxLink stream whether a sync state has changes, for accounts
 * whose data lives on another server. It sends one JSON header naming the sync state key, the time
 * window, the context and both account ids. It then reads one reply packet and returns its
 * hasChanges flag, and every failure is logged and reported as no changes.
 */
package com.jalretia.mobile.v2.engine.assembler;

import com.jalretia.core.services.zxlink.ZxLinkStreamProvider;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.assembler.ChangesProbe;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateKey;

import org.openzal.zal.Account;
import org.openzal.zal.Utils;

public class RemoteChangesProbe implements ChangesProbe {
  private final SyncStateKey mSyncStateKey;
  private final String mDeviceId;
  private final Account mRemoteAccount;
  private final long mTimeWindow;
  private final Context mContext;
  private final ZxLinkStreamProvider mZxLinkStreamProvider;

  public RemoteChangesProbe(
      ZxLinkStreamProvider zxLinkStreamProvider,
      SyncStateKey syncStateKey,
      String deviceId,
      Account remoteAccount,
      long timeWindow,
      Context context
  ) {
    mZxLinkStreamProvider = zxLinkStreamProvider;
    mSyncStateKey = syncStateKey;
    mDeviceId = deviceId;
    mRemoteAccount = remoteAccount;
    mTimeWindow = timeWindow;
    mContext = context;
  }

  @Override
  public boolean hasChanges() {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("module", "ZxMobile");
      jsonObject.put("action", "remoteChangeProbe");
      jsonObject.put("zxlink", "true");
      jsonObject.put("syncStateKey", mSyncStateKey.toString());
      jsonObject.put("timeWindow", mTimeWindow);
      jsonObject.put("context", mContext);
      jsonObject.put("account", mContext.getAccount().getId());
      jsonObject.put("targetAccount", mRemoteAccount.getId());

      // The stream is borrowed from the provider for this host and handed back in the finally
      // block on every path, including after it has been closed.
      ZELinkStream stream = mZxLinkStreamProvider.getStreamTo(mRemoteAccount.getMailHost());
      try {
        stream.writeHeader(jsonObject);
        stream.writeEndOfPacket();
        // A missing reply packet is treated as no changes rather than as an error.
        if (!stream.readPacket()) {
          ZELog.mobile.info("Unable to probe changes against server " + mRemoteAccount.getMailHost());
          stream.close();
          return false;
        }

        JSONObject response = stream.getJSON();
        return response.optBoolean("hasChanges", false);
      } catch (Exception ex) {
        stream.close();
        throw ex;
      } finally {
        mZxLinkStreamProvider.pushStream(stream, mRemoteAccount.getMailHost());
      }

    } catch(Exception e) {
      ZELog.mobile.warn("Unable to check shared folders");
      ZELog.mobile.debug(Utils.exceptionToString(e));
      return false;
    }
  }
}
