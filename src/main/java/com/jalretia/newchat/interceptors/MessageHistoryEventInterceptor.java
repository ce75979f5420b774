/*
 * Records a message the owner received into the owner's chat history when the owner's account
 * exists and is on the local server. Entries are handed to the shared ImHistoryQueue, not written
 * here.
 */
package com.jalretia.newchat.interceptors;

import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.EventManager;
import com.jalretia.newchat.events.EventMessage;
import com.jalretia.newchat.history.ImHistoryQueue;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

/**
 * A message received by the owner goes into the owner's chat history.
 */
public class MessageHistoryEventInterceptor implements EventInterceptor
{
  private final EventMessage   mEvent;
  private final Provisioning   mProvisioning;
  private final ImHistoryQueue mImHistoryQueue;

  public MessageHistoryEventInterceptor(EventMessage event, Provisioning provisioning, ImHistoryQueue imHistoryQueue)
  {
    mEvent = event;
    mProvisioning = provisioning;
    mImHistoryQueue = imHistoryQueue;
  }

  @Override
  public void intercept(EventManager eventManager, SpecificAddress owner) throws ZimbraException
  {
    Account account = mProvisioning.getAccountByName(owner.toString());
    if (account != null && mProvisioning.onLocalServer(account))
    {
      // The sender goes in both the conversation and author places and the owner in the recipient
      // place. Session resources are stripped so that messages reaching any session of the owner
      // are stored under the same addresses.
      mImHistoryQueue.add(account.getId(), mEvent.getSender().withoutSession(), mEvent.getSender().withoutSession(),
        owner.withoutSession(), mEvent.getMessage(), mEvent.getTimestamp());
    }
  }
}
