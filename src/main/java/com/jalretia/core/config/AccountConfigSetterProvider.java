/*
 * Shares one AccountConfigSetter per mailbox id and counts how many callers hold it. get creates
 * the setter on first use, and each close from the setter lowers the count. At zero the slot is
 * dropped, so the next get builds a new setter.
 */
package com.jalretia.core.config;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;

import org.openzal.zal.Mailbox;

@Singleton
public class AccountConfigSetterProvider {

  private HashMap<Integer, SetterSlot> mStatus = new HashMap<Integer, SetterSlot>(16);

  @Inject
  public AccountConfigSetterProvider() {

  }

  public AccountConfigSetter get(Mailbox mbox) {
    int mboxId = mbox.getId();
    SetterSlot slot;
    if(mStatus.containsKey(mboxId)) {
      slot = mStatus.get(mboxId);
    } else {
      AccountConfigSetter setter = new AccountConfigSetter(mbox, this);
      slot = new SetterSlot(setter);
      mStatus.put(mboxId, slot);
    }
    // A new slot starts at 0, so the first get leaves it at 1. After two gets and two closes the
    // count is 0 and the slot is removed.
    slot.counter++;
    return slot.setter;
  }

  public void close(AccountConfigSetter setter) {
    int mboxId = setter.getMailbox().getId();
    SetterSlot slot = mStatus.get(mboxId);
    slot.counter--;
    if(slot.counter == 0) {
      mStatus.remove(mboxId);
    }
  }

  private class SetterSlot {
    public AccountConfigSetter setter;
    // number of callers currently holding this setter
    public int counter;

    public SetterSlot(AccountConfigSetter setter) {
      this.setter = setter;
      this.counter = 0;
    }
  }

}
