/*
 * Records a message the owner sent into the owner's chat history, but only when the owner's
 * account is found and lives on the local server. Addresses are stored without their session
 * resource.
 */
package com.jalretia.newchat.interceptors;

import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.EventManager;
import com.jalretia.newchat.events.EventMessageBack;
import com.jalretia.newchat.history.ImHistoryQueue;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

/**
 * A message the owner sent goes into the owner's chat history.
 */
public class MessageHistoryBackEventInterceptor implements EventInterceptor
{
  private final EventMessageBack mEvent;
  private final Provisioning     mProvisioning;
  private final ImHistoryQueue   mImHistoryQueue;

  public MessageHistoryBackEventInterceptor(EventMessageBack event, Provisioning provisioning, ImHistoryQueue imHistoryQueue)
  {
    mEvent = event;
    mProvisioning = provisioning;
    mImHistoryQueue = imHistoryQueue;
  }

  @Override
  public void intercept(EventManager eventManager, SpecificAddress owner) throws ZimbraException
  {
    // The owner address is looked up as an account name; a name with no account gives no history
    // entry.
    Account account = mProvisioning.getAccountByName(owner.toString());
    if (account != null && mProvisioning.onLocalServer(account))
    {
      // The receiver fills the conversation and recipient places and the owner the author place. A
      // received message is stored with the sender as conversation instead, so both directions of
      // a chat land under the other party.
      mImHistoryQueue.add(account.getId(), mEvent.getMessageTo().withoutSession(), owner.withoutSession(),
        mEvent.getMessageTo().withoutSession(), mEvent.getMessage(), mEvent.getTimestamp());
    }
  }
}
