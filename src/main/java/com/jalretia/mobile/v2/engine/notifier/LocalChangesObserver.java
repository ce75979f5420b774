/*
 * Answers one local push request that is held open on its Context continuation. The later
 * callbacks (changes, abort, timeout) each wrap an action in a ResumableAction, store it on the
 * continuation and resume it. onPostRegistration suspends the continuation, so the request waits
 * for one of those callbacks. onPreviousChanges instead writes the report straight to the writer
 * with the encoder, without using the continuation.
 */
package com.jalretia.mobile.v2.engine.notifier;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.AbortConnectionAction;
import com.jalretia.mobile.v2.engine.actions.ReportCollectionChangesAction;
import com.jalretia.mobile.v2.engine.utils.ResumableAction;

import java.util.List;

class LocalChangesObserver
        implements ChangesObserver
{
  private final Context                       mContext;
  private final ReportCollectionChangesAction mReportAction;
  private final Action                        mTimeoutAction;
  private final List<ItemId> mFolderInfoList;
  private final AsWriter                      mWriter;
  private final Encoder                       mEncoder;

  public LocalChangesObserver(
          Context context,
          ReportCollectionChangesAction reportAction,
          Action timeoutAction,
          List<ItemId> folderInfoList,
          AsWriter writer,
          Encoder encoder
  )
  {
    mContext = context;
    mReportAction = reportAction;
    mTimeoutAction = timeoutAction;
    mFolderInfoList = folderInfoList;
    mWriter = writer;
    mEncoder = encoder;
  }

  @Override
  public void onChange( List<ItemId> folderChanges )
  {
    // The report action comes from the constructor, so the changed folders are set on it before it
    // is wrapped for the resumed request.
    mReportAction.changesToReport( folderChanges );
    ResumableAction resumableAction = new ResumableAction( mReportAction, mContext );

    // setObject comes before resume, so the continuation already holds this action when it is
    // resumed.
    mContext.getContinuation().setObject( resumableAction );
    mContext.getContinuation().resume();
  }

  @Override
  public void onPreviousChanges( List<ItemId> folderChanges ) throws Exception
  {
    mReportAction.changesToReport( folderChanges );
    mReportAction.execute( mWriter, mEncoder );
  }

  @Override
  public boolean hasCollection( ItemId collectionId )
  {
    for ( ItemId folderInfo : mFolderInfoList )
    {
      // Each watched folder is compared with an id rebuilt by parsing the string form of
      // collectionId.
      if ( folderInfo.equals( ItemId.fromString(collectionId.toString() ) ) )
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public void onAbort()
  {
    ResumableAction resumableAction = new ResumableAction(
            new AbortConnectionAction(),
            mContext
    );

    mContext.getContinuation().setObject( resumableAction );
    mContext.getContinuation().resume();
  }

  @Override
  public void onTimeout()
  {
    ResumableAction aResumableAction = new ResumableAction( mTimeoutAction, mContext );
    mContext.getContinuation().setObject( aResumableAction );
    mContext.getContinuation().resume();
  }

  @Override
  public void onPostRegistration()
  {
    // Leaves the request suspended until onChange, onAbort or onTimeout resumes it.
    mContext.getContinuation().suspend();
  }
}
