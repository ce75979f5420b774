// Stand-in for the host mail server's API (org.openzal.zal): an invite with the MIME message that carries it, as handed to Mailbox.setCalendarItem.
package org.openzal.zal.calendar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.ParsedMessage;

public class CalendarItemData
{
  private final Invite        mInvite;
  private final ParsedMessage mParsedMessage;

  public CalendarItemData(@NotNull Invite invite, @Nullable ParsedMessage parsedMessage)
  {
    mInvite = invite;
    mParsedMessage = parsedMessage;
  }

  @NotNull
  public Invite getInvite()
  {
    return mInvite;
  }

  @Nullable
  public ParsedMessage getParsedMessage()
  {
    return mParsedMessage;
  }

  /**
   * The invites of one calendar item as its metadata map: "inv0" the default invite, "inv1"... the exceptions.
   * An invite whose message has attachments is marked so.
   */
  @NotNull
  public static Map<String, Object> toMetadata(@NotNull CalendarItemData defaultInvite, @Nullable List<CalendarItemData> exceptions)
  {
    List<CalendarItemData> all = new ArrayList<CalendarItemData>();
    all.add(defaultInvite);
    if (exceptions != null)
    {
      all.addAll(exceptions);
    }
    Map<String, Object> map = new HashMap<String, Object>();
    for (int i = 0; i < all.size(); i++)
    {
      CalendarItemData data = all.get(i);
      if (data.mParsedMessage != null)
      {
        data.mInvite.mHasAttachment = CalendarMime.hasAttachments(data.mParsedMessage.getMimeMessage());
      }
      map.put("inv" + i, data.mInvite.toMap());
    }
    return map;
  }

  /** The invites stored by toMetadata, default first. */
  @NotNull
  @SuppressWarnings("unchecked")
  public static List<Invite> fromMetadata(@NotNull Map<String, Object> map)
  {
    List<Invite> invites = new ArrayList<Invite>();
    for (int i = 0; map.get("inv" + i) instanceof Map; i++)
    {
      invites.add(Invite.fromMap((Map<String, Object>) map.get("inv" + i)));
    }
    return invites;
  }
}
