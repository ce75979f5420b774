/*
 * Handles the getFreeBusy action. It splits the span from startDate to endDate into 30-minute
 * slots and asks the account's mailbox for the busiest status of each slot. Each slot adds one
 * character to the freeBusy string: 0 free, 1 tentative, 2 busy, 3 out of office, and 4 for any
 * other status. A missing account or mailbox raises UnableToFindAccountError. ZimbraException and
 * ZxError become an ok false reply, with the message or the error's JSON. Any other exception
 * propagates out of exec before a header is written.
 */
package com.jalretia.mobile.v2.engine.actions.remote;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZxLinkRequestHandler;
import com.jalretia.lib.json.JSONObject;

import java.util.Calendar;
import java.util.TimeZone;

import org.openzal.zal.Account;
import org.openzal.zal.FreeBusy;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class GetFreeBusyHandler implements ZxLinkRequestHandler
{
  private final MailboxManager mMailboxManager;
  private final Provisioning   mProvisioning;

  private final TimeZone mGMTTimeZone;
  private final TimeZone mHostTimeZone;
  private final Calendar mCalendar;
  private final long     m30Minutes;

  @Inject
  public GetFreeBusyHandler(
      MailboxManager mailboxManager,
      Provisioning provisioning
  ) {
    mMailboxManager = mailboxManager;
    mProvisioning = provisioning;

    mHostTimeZone = TimeZone.getDefault();
    mGMTTimeZone = TimeZone.getTimeZone("GMT");
    mCalendar = Calendar.getInstance(mGMTTimeZone);
    // 30 * 60 * 1000 = 1,800,000 milliseconds, both the step of the loop and the width of each
    // slot.
    m30Minutes = 30 * 60 * 1000;
  }

  @Override
  public boolean match(String action)
  {
    return action.equals("getFreeBusy");
  }

  @Override
  public void exec(
      ZELinkStream stream,
      JSONObject json
  ) throws Exception
  {
    JSONObject resp = new JSONObject();
    Mailbox mailbox;

    try
    {
      String accountId = json.getString("accountId");
      long startDate = json.getLong("startDate");
      long endDate = json.getLong("endDate");

      Account account = mProvisioning.getAccountById(accountId);

      if (account == null)
        throw new UnableToFindAccountError("Account not found for id : " + accountId);

      mailbox = mMailboxManager.getMailboxByAccount(account);

      if (mailbox == null)
        throw new UnableToFindAccountError("No Mailbox found");

      // Grows by one character per slot, so its length equals the number of slots queried.
      String freeBusy = "";
      String busy = "";
      FreeBusy zFreeBusy;

      // The loop runs while time < endDate. A 90-minute span gives three slots. A 100-minute span
      // gives four, the last ending 20 minutes past endDate. If endDate is at or before startDate,
      // the reply is an empty string.
      for (long time = startDate; time < endDate; time += m30Minutes)
      {
        mCalendar.setTimeZone(mGMTTimeZone);
        mCalendar.setTimeInMillis(time);
        mCalendar.setTimeZone(mHostTimeZone);

        // Each slot is a separate getFreeBusy call with a fresh operation context, covering time
        // to time plus 30 minutes.
        zFreeBusy = mailbox.getFreeBusy(mailbox.newOperationContext(), time, time + m30Minutes);
        busy = zFreeBusy.getBusiest();

        if (busy.equals("B"))
          freeBusy += '2'; //busy
        else if (busy.equals("T"))
          freeBusy += '1'; //Tentative
        else if (busy.equals("F"))
          freeBusy += '0'; //Free
        else if (busy.equals("O"))
          freeBusy += '3'; //out of office
        else
          freeBusy += '4'; //no data
      }

      resp.put("ok", true);
      resp.put("freeBusy", freeBusy);
    }
    catch (ZimbraException ex)
    {
      resp.put("ok", false);
      resp.put("exception", ex.getMessage());
    }
    catch (ZxError ex)
    {
      resp.put("ok", false);
      resp.put("exception", ex.toJSON());
    }

    stream.writeHeader(resp);
  }
}
