// Stand-in for the host mail server's API (org.openzal.zal): a task (calendar item of type 15).
package org.openzal.zal;

public class Task extends CalendarItem
{
  public Task(Mailbox mailbox, Item.UnderlyingData data)
  {
    super(mailbox, data);
  }
}
