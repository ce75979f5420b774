/*
 * Renders a list of history entries as one plain-text MIME message, with one line per entry
 * stamped with its time and author, and adds it to the mailbox. The Chats folder under the user
 * root is looked up on every write and created when missing, so callers need no setup. The mailbox
 * and operation context are fixed per instance through assisted injection.
 */
package com.jalretia.newchat.history;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import org.openzal.zal.Folder;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.exceptions.NoSuchFolderException;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Writes a conversation with one peer as a message into the "Chats" folder of a mailbox.
 */
public class HistoryMailManager
{
  private static final String sFolderName = "Chats";
  /**
   * This is the parent folder id that both the Chats lookup and the Chats creation use.
   */
  private static final int    sUserRoot   = 1;

  private final Mailbox          mMailbox;
  private final OperationContext mOperationContext;

  @Inject
  public HistoryMailManager(@Assisted Mailbox mailbox, @Assisted OperationContext opContext)
  {
    mMailbox = mailbox;
    mOperationContext = opContext;
  }

  /**
   * The entries list must not be empty, because the first entry supplies both the sent date and
   * the received time. get(0) on an empty list throws IndexOutOfBoundsException.
   */
  public void writeConversation(String owner, String peer, List<ImHistoryQueue.Entry> entries) throws MessagingException, IOException
  {
    StringBuilder text = new StringBuilder();
    for (ImHistoryQueue.Entry entry : entries)
    {
      // Each line reads "[<Date.toString()>] <mFrom>: <mText>". For example, an entry from a@d
      // with text hi becomes "[Mon ... 2 ...] a@d: hi".
      text.append("[").append(new Date(entry.mTimestamp)).append("] ")
        .append(entry.mFrom).append(": ").append(entry.mText).append("\n");
    }
    MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
    // The peer is set as From and the owner as To. InternetAddress throws AddressException, a
    // MessagingException, if either string is not a valid address, and that exception propagates
    // to the caller.
    message.setFrom(new InternetAddress(peer));
    message.setRecipient(Message.RecipientType.TO, new InternetAddress(owner));
    message.setSubject("Chat with " + peer);
    message.setSentDate(new Date(entries.get(0).mTimestamp));
    message.setText(text.toString(), "utf-8");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The message is serialized in memory so addMessage receives both a stream and its exact byte
    // length.
    message.writeTo(out);
    byte[] content = out.toByteArray();
    mMailbox.addMessage(mOperationContext, new ByteArrayInputStream(content), content.length,
      entries.get(0).mTimestamp, chatsFolderId(), false, 0, (java.util.Collection<String>) null, 0, owner, null);
  }

  private int chatsFolderId()
  {
    Folder folder;
    try
    {
      folder = mMailbox.getFolderByName(mOperationContext, sFolderName, sUserRoot);
    }
    catch (NoSuchFolderException e)
    {
      // The folder is created only when the lookup throws NoSuchFolderException. Any other failure
      // propagates.
      folder = mMailbox.createFolder(mOperationContext, sFolderName, sUserRoot, (byte) 0, (byte) 0, 0, null, null);
    }
    return folder.getId();
  }
}
