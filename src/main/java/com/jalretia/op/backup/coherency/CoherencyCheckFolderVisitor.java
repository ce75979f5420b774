/*
 * Visits backup items and, for each item whose metadata has a state chosen by most-recent date,
 * checks that this state records type "folder", reporting a BackupItemTypeIsNotFolderError with
 * the item id otherwise. Any failure while reading the metadata is logged and passed to the same
 * receiver instead of propagating, so visiting continues.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.BackupItem;
import com.jalretia.backup.v2.BackupItemVisitor;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.EmptyExceptionReceiver;
import com.jalretia.backup.v2.MetadataState;
import com.jalretia.backup.v2.MostRecentDateSelector;
import com.jalretia.backup.v2.ReadInfo;
import com.jalretia.lib.Error.BackupItemTypeIsNotFolderError;
import com.jalretia.lib.log.ZELog;

import org.openzal.zal.Utils;

public class CoherencyCheckFolderVisitor extends BackupItemVisitor
{
  private final EmptyExceptionReceiver mExceptionReceiver;
  private final MostRecentDateSelector mDateSelector;

  public CoherencyCheckFolderVisitor( EmptyExceptionReceiver exceptionReceiver )
  {
    mExceptionReceiver = exceptionReceiver;
    mDateSelector = new MostRecentDateSelector();
  }

  @Override
  protected void _visit( BackupItem entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo ) throws Exception
  {
    try
    {
      // Items with no state chosen by the selector are skipped silently.
      if( entry.getMetadata().hasStateOn( mDateSelector ) )
      {
        // Only the first state returned by the selector is checked.
        MetadataState lastState = entry.getMetadata().get( mDateSelector ).get( 0 );
        final String type = lastState.getContainer().getString( "type" );
        // An exact, case-sensitive match; a null type would throw here and be reported through the
        // catch below.
        if( !type.equals( "folder" ) )
        {
          mExceptionReceiver.receiveException( new BackupItemTypeIsNotFolderError( entry.getId() ) );
        }
      }
    }
    catch( Throwable t )
    {
      ZELog.backup.warn( Utils.exceptionToString( t ) );
      mExceptionReceiver.receiveException( t );
    }
  }
}
