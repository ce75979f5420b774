/*
 * Sets an item's priority flags to a requested importance, writing to the mailbox only when the
 * low and high priority bits differ from it.
 */
package com.jalretia.mobile.v2.engine.actions.utils;

import com.jalretia.mobile.v2.as.commands.Optional;

import org.openzal.zal.Flag;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;

public class ChangeImportanceAction
{
  public void changeImportance(final Optional<Integer> importanceParameter, final Mailbox mailbox, final Item item, final OperationContext operationContext)
  {
    if(importanceParameter.hasValue())
    {
      final int dataImportance = importanceParameter.getValue();
      // The requested value must use the same priority bit masks, since it is compared against and
      // OR-ed into them; an item marked low asked for high has low cleared and high set, other
      // flags kept.
      final int itemImportance = item.getFlagBitmask() & (Flag.BITMASK_LOW_PRIORITY | Flag.BITMASK_HIGH_PRIORITY);
      if(dataImportance != itemImportance)
      {
        int newFlags = item.getFlagBitmask();
        newFlags = newFlags & ~(Flag.BITMASK_LOW_PRIORITY | Flag.BITMASK_HIGH_PRIORITY);
        newFlags |= dataImportance;
        mailbox.setFlags(operationContext, item.getId(), (byte) 0xFF, newFlags);
      }
    }
  }
}
