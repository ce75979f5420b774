/*
 * Restores missing attendees and alarms on appointments from backup metadata. The visitor reads
 * the most recent metadata state of a backup item and skips anything that is not an appointment
 * with encoded metadata. It then decodes the nested "metadata" and "meta" maps and loads the live
 * calendar item, using mItemsMap to turn the backup id into a mailbox id. It copies attendee and
 * alarm maps onto invites that have no other attendees. Only when something was added does it
 * rebuild the default invite and exception list and write the calendar item back to its folder.
 */
package com.jalretia.op.backup;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.backup.v2.BackupItem;
import com.jalretia.backup.v2.BackupItemVisitor;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.Metadata;
import com.jalretia.backup.v2.MetadataState;
import com.jalretia.backup.v2.MostRecentDateSelector;
import com.jalretia.backup.v2.ReadInfo;
import com.jalretia.lib.Container;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.engine.html.PlainTextParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.openzal.zal.CalendarItem;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Utils;
import org.openzal.zal.calendar.CalendarItemData;
import org.openzal.zal.calendar.Invite;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;

public class FixAppointmentMetadataItemVisitor extends BackupItemVisitor
{
  private final PlainTextParser          mPlainTextParser;
  private final Mailbox                  mMailbox;
  /**
   * Maps the string form of a backup entry id to the mailbox item id used to fetch the live
   * calendar item.
   */
  private final HashMap<String, Integer> mItemsMap;
  private final MostRecentDateSelector   mMostRecentDateSelector;

  @Inject
  public FixAppointmentMetadataItemVisitor(
    final PlainTextParser plainTextParser,
    final @Assisted Mailbox mailbox,
    final @Assisted HashMap<String, Integer> itemsMap
  )
  {
    mPlainTextParser    = plainTextParser;
    mMailbox            = mailbox;
    mItemsMap           = itemsMap;

    // One selector per visitor, used to choose the most recent metadata state; only the first
    // selected state is read.
    mMostRecentDateSelector = new MostRecentDateSelector();
  }

  @Override
  protected void _visit( BackupItem entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo ) throws Exception
  {
    Metadata backupMetadata                          = entry.getMetadata();
    MetadataState metadataState                      = backupMetadata.get( mMostRecentDateSelector ).get(0);
    Container metadataContainer                      = metadataState.getContainer();
    // Entries without an encoded "metadata" value, or whose type is not "appointment", are left
    // untouched.
    if( !metadataContainer.has("metadata") )
    {
      return;
    }
    if( !"appointment".equals(metadataContainer.optString("type","")) )
    {
      return;
    }

    String metadata              = metadataContainer.getString( "metadata" );
    // The metadata string decodes to a map whose "meta" value is itself encoded and holds the
    // "invN" maps read by fixAttendees.
    Map<String, Object> metadataMap = Utils.decode( metadata );
    String meta                     = (String)metadataMap.get( "meta" );
    Map<String, Object> metaMap     = Utils.decode(meta);

    OperationContext operationContext = mMailbox.newOperationContext();
    CalendarItem item;
    try
    {
      // Any exception from the lookup skips the entry without logging.
      item = mMailbox.getCalendarItemById( operationContext, mItemsMap.get(entry.getId().toString()) );
    }
    catch( Exception ignore )
    {
      return;
    }

    List<Invite> invites = item.getInvites();
    // The item is rewritten only when at least one attendee was added to some invite.
    if( fixAttendees( metaMap, invites ) )
    {
      MimeMessage mimeMessage = null;
      // The MIME message is fetched only when the item has a digest; with no digest, or when
      // fetching fails, null is passed to getParsedMessage.
      if( item.getDigest() != null )
      {
        try
        {
          mimeMessage = item.getMimeMessage();
        }
        catch( ZimbraException ex )
        {
          ZELog.backup.warn(Utils.exceptionToString(ex));
        }
      }
      // Invite 0 becomes the default data and every later invite becomes an exception, each paired
      // with its parsed message, in the same order fixAttendees uses for "invN".
      CalendarItemData defaultInvite =
        new CalendarItemData(
          invites.get( 0 ),
          item.getParsedMessage(mPlainTextParser, mMailbox, mimeMessage, invites.get(0))
        );
      List<CalendarItemData> exceptionList = new ArrayList<>( invites.size() - 1 );
      Iterator<Invite> exceptionIterator = invites.iterator();
      if( exceptionIterator.hasNext() )
      {
        // the first invite is the default one, the remaining ones are exceptions
        Invite invite = exceptionIterator.next();
        while( exceptionIterator.hasNext() )
        {
          invite = exceptionIterator.next();
          exceptionList.add( new CalendarItemData(
            invite,
            item.getParsedMessage(mPlainTextParser, mMailbox, mimeMessage, invite)
          ));
        }
      }

      try
      {
        if( ZimbraVersion.current.isAtLeast( 8 ) )
        {
          // The item is stored back into its own folder with its existing tags; a failure is
          // logged and the entry is otherwise left as it was.
          mMailbox.setCalendarItem( operationContext, item.getFolderId(), 0, item.getTags(), defaultInvite, exceptionList, null, 0 );
        }
        else
        {
          mMailbox.setCalendarItem( operationContext, item.getFolderId(), 0, item.getTags(), defaultInvite, exceptionList, null, 0 );
        }
      }
      catch( ZimbraException e )
      {
        ZELog.backup.warn( Utils.exceptionToString( e ) );
      }
    }
  }

  /**
   * Walks "inv0", "inv1", ... until the first missing index. Key "invN" is applied to
   * invites.get(N), and keys beyond the number of invites are ignored. Returns true if
   * any attendee was added.
   */
  public boolean fixAttendees(Map<String, Object> metaMap, List<Invite> invites) {
    boolean fixed = false;

    int inviteCount = 0;
    while( inviteCount < invites.size() && metaMap.containsKey( "inv" + inviteCount ))
    {
      Invite invite = invites.get( inviteCount );
      // Invites that already have other attendees are skipped entirely, so their alarms are not
      // touched either.
      if( !invite.hasOtherAttendees() )
      {
        Map<String, Object> invMap = (Map<String, Object>) metaMap.get( "inv" + inviteCount );
        int attendeeCount = 0;
        // Attendees are read as "at0", "at1", ... up to the first gap; for example, keys at0, at1
        // and at3 add only two attendees.
        while( invMap.containsKey( "at" + attendeeCount ))
        {
          fixed = true;
          invite.addAttendee((Map<String, Object>)invMap.get( "at" + attendeeCount ));
          ++attendeeCount;
        }
        int countAl = 0;
        while( invMap.containsKey( "al" + countAl ))
        {
          // Alarms are added only once fixed is true, which an attendee added to this or an
          // earlier invite can set; while no attendee has been added, every "alN" map is skipped.
          if( fixed )
          {
            invite.addAlarm( (Map<String, Object>) invMap.get( "al" + countAl ) );
          }
          ++countAl;
        }
      }
      ++inviteCount;
    }

    return fixed;
  }

}
