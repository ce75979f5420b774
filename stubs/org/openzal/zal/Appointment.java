// Stand-in for the host mail server's API (org.openzal.zal): an appointment (calendar item of type 11).
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.calendar.Invite;

public class Appointment extends CalendarItem
{
  public Appointment(Mailbox mailbox, Item.UnderlyingData data)
  {
    super(mailbox, data);
  }

  /** True when the account owns the mailbox holding the appointment. */
  public boolean isOwner(@NotNull Account account)
  {
    Mailbox mailbox = getMailbox();
    return mailbox != null && mailbox.getAccount() != null && mailbox.getAccount().getId().equals(account.getId());
  }

  public boolean isPublic()
  {
    Invite invite = getDefaultInviteOrNull();
    return invite == null || invite.isPublic();
  }
}
