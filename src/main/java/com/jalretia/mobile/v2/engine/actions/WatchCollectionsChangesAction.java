/*
 * Starts watching a set of folders for changes on behalf of the context account. execute logs the
 * request and caps the heartbeat. It then registers a callback handler with the changes collector,
 * built from the context, mailbox, folders, report and timeout actions, writer, encoder and capped
 * heartbeat. execute itself writes nothing to the response: it hands the writer and encoder to
 * that handler and returns once registration is done.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.mobile.properties.MobileProperties;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelperFactory;
import com.jalretia.mobile.v2.engine.notifier.ChangesCollector;
import com.jalretia.mobile.v2.engine.notifier.LocalTrackCallbackHandlerFactory;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;

import java.util.List;

import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;

public class WatchCollectionsChangesAction implements Action
{

  private final ChangesCollector                mChangesCollector;
  private final MobileProperties                mMobileProperties;
  private final MobileLogHelperFactory          mMobileLogHelperFactory;
  private final LocalTrackCallbackHandlerFactory mLocalTrackCallbackHandlerFactory;
  private final Context                         mContext;
  private       MailboxManager                  mMailboxManager;
  /**
   * Heartbeat requested by the client, in seconds. The log line shows it unmodified, but it is
   * capped before registration.
   */
  private final long                            mHeartbeatSeconds;
  private final List<ItemId>                    mFolderInfoList;
  /**
   * Handed to the callback handler unchanged. Its description also appears in toString.
   */
  private final ReportCollectionChangesAction   mReportAction;
  private final Action                          mTimeoutAction;

  @Inject
  public WatchCollectionsChangesAction(
      MailboxManager mailboxManager,
      ChangesCollector changesCollector,
      MobileProperties mobileProperties,
      MobileLogHelperFactory mobileLogHelperFactory,
      LocalTrackCallbackHandlerFactory localTrackCallbackHandlerFactory,
      @Assisted Context context,
      @Assisted long heartbeatSeconds,
      @Assisted List<ItemId> folderInfoList,
      @Assisted ReportCollectionChangesAction reportAction,
      @Assisted Action timeoutAction
  )
  {
    mMailboxManager = mailboxManager;
    mChangesCollector = changesCollector;
    mMobileProperties = mobileProperties;
    mMobileLogHelperFactory = mobileLogHelperFactory;
    mLocalTrackCallbackHandlerFactory = localTrackCallbackHandlerFactory;
    mContext = context;
    mHeartbeatSeconds = heartbeatSeconds;
    mFolderInfoList = folderInfoList;
    mReportAction = reportAction;
    mTimeoutAction = timeoutAction;
  }

  @Override
  public void execute(AsWriter doc, Encoder encoder) throws Exception
  {
    final Mailbox mailbox = mMailboxManager.getMailboxByAccount(
        mContext.getAccount()
    );
    mMobileLogHelperFactory.create(mailbox)
        .add("Requested push notification for folders: ")
        .addFolderInfoList(mFolderInfoList)
        .add(" with an heartbeat of ").add(mHeartbeatSeconds).add(" seconds.")
        .info();

    // Example: a requested 900 with a maximum of 600 gives 600, and 1200 is passed to keepTrack as
    // the doubled value.
    long heartbeat = calculateHeartBeat();
    mChangesCollector.keepTrack(
        mContext.getAccount(),
        new DeviceId(mContext.getDeviceId()),
        mLocalTrackCallbackHandlerFactory.create(
            mContext,
            mailbox,
            mFolderInfoList,
            mReportAction,
            mTimeoutAction,
            doc,
            encoder,
            heartbeat
        ),
        mFolderInfoList,
        heartbeat * 2,
        mContext
    );
  }

  /**
   * A maximum of zero or less disables the cap, so the requested value is returned unchanged.
   */
  private long calculateHeartBeat()
  {
    long maxHeartbeat = mMobileProperties.getMaxPingHeartbeat();
    if (maxHeartbeat > 0)
    {
      return Math.min(mHeartbeatSeconds, maxHeartbeat);
    }
    return mHeartbeatSeconds;
  }

  @Override
  public String toString()
  {
    String toString = "WatchCollectionsChangesAction  {\n";
    // Nested descriptions are indented by two spaces after each newline, so multi-line child
    // toString output stays aligned under its label.
    toString += "  ReportAction: " + mReportAction.toString().replaceAll(
        "\n",
        "\n  "
    ) + "\n";
    toString += "  TimeoutAction: " + mTimeoutAction.toString().replaceAll(
        "\n",
        "\n  "
    ) + "\n";
    toString += "}";
    return toString;
  }
}
