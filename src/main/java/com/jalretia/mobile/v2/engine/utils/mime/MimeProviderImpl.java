/*
 * Loads the MIME of a mailbox item in one of two ways. An item behind a mountpoint is fetched from
 * the owning account's mail host with a fetchEmail request, and the JSON reply is followed by a
 * data stream that holds the raw message. A local item is read directly: a message yields its
 * stored MIME, and an appointment is rendered as a calendar message from its default invite. Each
 * failure path shown ends in an unchecked RuntimeException.
 */
package com.jalretia.mobile.v2.engine.utils.mime;

import com.google.inject.Inject;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.factories.MountpointResolver;
import com.jalretia.mobile.v2.engine.html.PlainTextParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.openzal.zal.Account;
import org.openzal.zal.CalendarItem;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.calendar.CalendarMime;

public class MimeProviderImpl implements MimeProvider {

  private final ZEClientHelper     mClientHelper;
  private final MountpointResolver mMountpointResolver;

  @Inject
  public MimeProviderImpl(ZEClientHelper clientHelper, MountpointResolver mountpointResolver) {
    mClientHelper = clientHelper;
    mMountpointResolver = mountpointResolver;
  }

  @Override
  public MimeMessage getMime(Mailbox mbox, ItemId itemId) {
    if(itemId.hasMountpoint())
    {
      JSONObject request = new JSONObject();
      Account remoteAccount = mMountpointResolver.resolve(mbox, itemId);

      // With no resolved account the mountpoint target cannot be reached, so the fetch fails
      // before any request is sent.
      if(remoteAccount == null) {
        throw new RuntimeException("Unable to fetch item: " + itemId.toString());
      }

      request.put("module", "ZxMobile");

      request.put("zxlink", "true");
      request.put("action", "fetchEmail");
      request.put("accountId", remoteAccount.getId());
      request.put("itemId", Integer.valueOf(itemId.getItemId()));

      try {
        ZELinkStream stream = mClientHelper.sendRequestTo(request, remoteAccount.getMailHost());
        try {
          JSONObject response = stream.getJSON();

          // A reply with no "ok" field counts as a failure; the catch below wraps this exception
          // again.
          if(!response.optBoolean("ok", false)) {
            throw new RuntimeException("Unable to fetch item: " + itemId.toString());
          }

          // The raw MIME follows the JSON in the same stream; the message is parsed with a null
          // Session.
          return new MimeMessage(null, new ByteArrayInputStream(stream.nextDataStream().getContent()));
        }
        finally {
          // Closes the stream on every path, including a failed "ok" check.
          stream.close();
        }
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }
    } else {
      Item item = mbox.getItemById(
        new OperationContext(mbox.getAccount()), itemId.getItemId(), (byte)-1
      );

      // 5: message, 11: appointment
      if(item.getType() == 5) {
        return item.toMessage().getMimeMessage();
      } else if(item.getType() == 11) {
        CalendarItem calendarItem = item.toCalendarItem();
        try
        {
          CalendarMime calendarMime = new CalendarMime(new PlainTextParser());
          return calendarMime.createCalendarMessage(calendarItem.getDefaultInviteOrNull());
        }
        catch (IOException e) {
          throw new RuntimeException("Unable to fetch item: " + itemId.toString());
        }
        catch (MessagingException e) {
          throw new RuntimeException("Unable to fetch item: " + itemId.toString());
        }
      } else {
        throw new RuntimeException("Unable to fetch item: " + itemId.toString());
      }
    }
  }
}
