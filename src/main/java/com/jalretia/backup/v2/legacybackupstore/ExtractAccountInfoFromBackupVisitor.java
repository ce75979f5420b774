/*
 * Builds a printable owner description for a backed-up account from its most recent metadata
 * state. After a visit, getOwnerMailAddress returns the mail attribute. When that state is marked
 * deleted and has a start date, the deletion time is appended. When the state or the mail
 * attribute is missing, it returns a fixed unknown text instead.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.google.inject.Inject;
import com.jalretia.backup.v2.BackupAccount;
import com.jalretia.backup.v2.BackupAccountVisitor;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.DateSelector;
import com.jalretia.backup.v2.Metadata;
import com.jalretia.backup.v2.MetadataState;
import com.jalretia.backup.v2.MostRecentDateSelector;
import com.jalretia.backup.v2.ReadInfo;
import com.jalretia.lib.Container;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ExtractAccountInfoFromBackupVisitor extends BackupAccountVisitor
{
  DateSelector mDateSelector = new MostRecentDateSelector();
  DateFormat   mDateFormat   = new SimpleDateFormat( "yyyy/MM/dd 'at' HH:mm:ss" );
  String       mOwnerInfo    = "Unknwon";

  @Inject
  public ExtractAccountInfoFromBackupVisitor()
  {
  }

  @Override
  protected void _visit(BackupAccount entry, ContentAccessorFactory factory, ReadInfo readInfo)
    throws Exception
  {
    // Reset on each visit so a previous account's value cannot carry over into this one.
    mOwnerInfo = "";
    final Metadata metadata = entry.getMetadata();
    if( metadata.hasStateOn( mDateSelector ) )
    {
      final List<MetadataState> metadataStates = metadata.get( mDateSelector );
      // Only the first of the states chosen by the most-recent selector is read.
      final MetadataState metadataState = metadataStates.get( 0 );
      final Container container = metadataState.getContainer();
      if( container.has( "attrs" ) )
      {
        final Container attrs = container.getContainer( "attrs" );
        if( attrs.has( "mail" ) )
        {
          mOwnerInfo = attrs.getString( "mail" );
          if( container.optBoolean( "deleted", false ) )
          {
            if( container.has( "start_date" ) )
            {
              // start_date is read as milliseconds since the epoch and formatted with the pattern
              // above, giving the mail followed by " (deleted on ", the formatted date and ")".
              mOwnerInfo += " (deleted on "+ mDateFormat.format(new Date(container.getLong( "start_date" )))+")";
            }
          }
          return;
        }
      }
    }
    mOwnerInfo = "Unknown (no info in backup)";
  }

  public String getOwnerMailAddress()
  {
    return mOwnerInfo;
  }
}
