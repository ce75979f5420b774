/*
 * Updates an attendee's participation status on the organizer's copy of a calendar item, across
 * servers. call runs on the sending side: it packs the invited and organizer account names, the
 * item uid, the status and an optional recurrence time into a JSON request, then sends it to the
 * organizer's mail host. There, exec reads the same keys and resolves both accounts through
 * Provisioning. It then has remoteModifyPartStat load the item by uid from the organizer's mailbox
 * and apply the new status, stamped with the clock's current time. exec replies with ok true, or
 * with ok false plus the exception text when anything throws.
 */
package com.jalretia.mobile.v2.engine.calendar;

import com.google.inject.Inject;
import com.jalretia.lib.Error.InvalidPacketError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.engine.html.PlainTextParser;

import org.openzal.zal.Account;
import org.openzal.zal.CalendarItem;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.calendar.RecurrenceId;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

public class RemoteModifyPartStat
{
  private final MailboxManager  mMailboxManager;
  private final PlainTextParser mPlainTextParser;

  /**
   * Supplies the time passed to updatePartStat; the three-argument constructor lets the caller
   * choose it instead of ActualClock.
   */
  private final Clock mClock;

  @Inject
  public RemoteModifyPartStat(MailboxManager mailboxManager, PlainTextParser plainTextParser)
  {
    this(mailboxManager, plainTextParser, new ActualClock());
  }

  public RemoteModifyPartStat(MailboxManager mailboxManager, PlainTextParser plainTextParser, Clock clock)
  {
    mMailboxManager = mailboxManager;
    mPlainTextParser = plainTextParser;
    mClock = clock;
  }

  /**
   * call sends this string as the request's action value.
   */
  public static String name()
  {
    return "remoteModifyPartStat";
  }

  public void exec(ZELinkStream link, JSONObject header, Provisioning provisioning) throws InvalidPacketError
  {
    try {
      String invitedEmail = header.getString("invited");
      String organizerEmail = header.getString("organizer");
      String uid = header.getString("uid");
      String partStat = header.getString("partStat");
      Long recurTime = header.optLong("recurIdDt");
      RecurrenceId recurId = null;

      // call leaves recurIdDt out when it has no recurrence id, so only a positive value builds a
      // RecurrenceId and anything else keeps recurId null.
      if(recurTime > 0){
        recurId = new RecurrenceId(recurTime);
      }

      Account invitedUser = provisioning.getAccountByName(invitedEmail);
      Account organizerUser = provisioning.getAccountByName(organizerEmail);
      remoteModifyPartStat(invitedUser, organizerUser, uid, recurId, partStat, mClock.now());

      JSONObject response = new JSONObject();
      response.put("ok", true);
      response.put("nested", false);
      link.writeHeader(response);

    } catch (Throwable e) {
      JSONObject response = new JSONObject();
      response.put("exception", Utils.exceptionToString(e));
      response.put("ok", false);
      response.put("nested", false);
      link.writeHeader(response);
    }
  }

  public static void call(Account invitedUser, Account organizer, String uid, RecurrenceId recurId, String partStat) throws ZxError
  {
    JSONObject request = new JSONObject();
    request.put("module", "ZxMobile");
    request.put("zxlink", true);
    request.put("action", name());

    request.put("invited", invitedUser.getName());
    request.put("organizer", organizer.getName());
    request.put("uid", uid);
    if(recurId != null)
      request.put("recurIdDt", recurId.getExceptionStartTimeUtc());
    request.put("partStat", partStat);

    // The request goes to the organizer's mail host, where exec runs against the organizer's
    // mailbox.
    ZELinkStream stream = new ZEClientHelper().sendRequestTo(request, organizer.getMailHost());

    try {
      JSONObject info = stream.getJSON();
      // A missing ok counts as failure. The reason is read from exception, falling back to error,
      // and is only logged, so this method does not throw for a refused update.
      if( !info.optBoolean("ok", false) )
      {
        String exception = info.getString("exception");
        if(exception == null)
          exception = info.getString("error");
        ZELog.mobile.warn(invitedUser, "Unable to write invite response: " + exception);
      }
    } finally {
      // Closing in finally releases the stream even when reading the reply throws.
      stream.close();
    }
  }

  /**
   * The mailbox and item lookups run outside the try, so their failures reach exec's catch and
   * produce ok false. Exceptions from updatePartStat are logged and swallowed, so in that case
   * exec still replies ok true.
   */
  private void remoteModifyPartStat(Account attendeeAccount, Account organizer, String uid, RecurrenceId recurId, String partStat, long time) throws ZimbraException
  {
    OperationContext zContext = new OperationContext(organizer, false);
    Mailbox mbox = mMailboxManager.getMailboxByAccount(organizer);
    CalendarItem item = mbox.getCalendarItemByUid(zContext, uid);
    try {
      item.updatePartStat(mPlainTextParser, attendeeAccount, partStat, recurId, time);
    } catch (Exception e) {
      ZELog.mobile.warn(Utils.exceptionToString(e));
    }
  }

}
