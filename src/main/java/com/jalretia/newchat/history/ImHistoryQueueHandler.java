/*
 * Drains the queue once per run and groups entries by account id and peer, keeping groups in the
 * order they were first seen. Each group is written as one conversation through a
 * HistoryMailManager created for that owner's mailbox. Entries that are drained but not written,
 * because the account is gone or the write failed, are dropped and not put back in the queue.
 */
package com.jalretia.newchat.history;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.log.ZELog;
import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Empties the history queue: the lines of each owner with each peer become one message.
 */
public class ImHistoryQueueHandler implements Runnable
{
  private final ImHistoryQueue            mImHistoryQueue;
  private final Provisioning              mProvisioning;
  private final MailboxManager            mMailboxManager;
  private final HistoryMailManagerFactory mHistoryMailManagerFactory;

  @Inject
  public ImHistoryQueueHandler(
    @Assisted ImHistoryQueue imHistoryQueue,
    Provisioning provisioning,
    MailboxManager mailboxManager,
    HistoryMailManagerFactory historyMailManagerFactory
  )
  {
    mImHistoryQueue = imHistoryQueue;
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mHistoryMailManagerFactory = historyMailManagerFactory;
  }

  @Override
  public void run()
  {
    Map<String, List<ImHistoryQueue.Entry>> conversations = new LinkedHashMap<String, List<ImHistoryQueue.Entry>>();
    for (ImHistoryQueue.Entry entry : mImHistoryQueue.drain())
    {
      // The key joins the account id and the peer text with a newline, so account acc1 with peer
      // bob@x keys as "acc1\nbob@x". An owner's lines with different peers therefore land in
      // separate messages.
      String key = entry.mAccountId + "\n" + entry.mPeer;
      List<ImHistoryQueue.Entry> lines = conversations.get(key);
      if (lines == null)
      {
        lines = new ArrayList<ImHistoryQueue.Entry>();
        conversations.put(key, lines);
      }
      lines.add(entry);
    }
    for (List<ImHistoryQueue.Entry> lines : conversations.values())
    {
      // Every group holds at least one entry, so get(0) always returns, and its account and peer
      // apply to the whole group.
      ImHistoryQueue.Entry first = lines.get(0);
      try
      {
        Account account = mProvisioning.getAccountById(first.mAccountId);
        if (account == null)
        {
          // An unknown account skips its group. Those lines have already been drained and are
          // lost.
          continue;
        }
        Mailbox mailbox = mMailboxManager.getMailboxByAccount(account);
        mHistoryMailManagerFactory.create(mailbox, new OperationContext(account)).writeConversation(account.getName(), first.mPeer.toString(), lines);
      }
      catch (Exception e)
      {
        ZELog.chat.warn("Unable to write chat history of " + first.mAccountId + ": " + Utils.exceptionToString(e));
      }
    }
  }
}
