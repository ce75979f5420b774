// Stand-in for the host mail server's mail transfer agent: an SMTP listener (SubEthaSMTP) on the host and port
// MailSession names, which delivers mail for this server's accounts into their Inbox (Mailbox.addMessage) and refuses
// other recipients.
package org.openzal.zal;

import org.apache.commons.io.IOUtils;
import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.server.SMTPServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.List;

public class SmtpListener implements SimpleMessageListener
{
  /**
   * Listens on the first SMTP host of MailSession (this machine) and its SMTP port.
   */
  public static void start()
  {
    String host = MailSession.getSmtpHosts(null).get(0);
    try
    {
      SMTPServer.port(MailSession.getSmtpPort()).bindAddress(InetAddress.getByName(host))
        .simpleMessageListener(new SmtpListener()).build().start();
    }
    catch (IOException | RuntimeException e)
    {
      System.err.println("No SMTP listener on " + host + ":" + MailSession.getSmtpPort() + " (" + e + "): mail is not"
        + " delivered; -Dzal.smtp.port= picks another port");
      return;
    }
    System.out.println("SMTP " + host + ":" + MailSession.getSmtpPort() + " delivers to this server's accounts");
  }

  @Override
  public boolean accept(String from, String recipient)
  {
    ProvisioningImp provisioning = new ProvisioningImp();
    Account account = provisioning.getAccountByName(recipient);
    return account != null && provisioning.onLocalServer(account);
  }

  @Override
  public void deliver(String from, String recipient, InputStream data) throws IOException
  {
    Account account = new ProvisioningImp().getAccountByName(recipient);
    byte[] message = IOUtils.toByteArray(data);
    new MailboxManagerImp().getMailboxByAccount(account).addMessage(null, new ByteArrayInputStream(message),
      message.length, null, Mailbox.ID_INBOX, false, Mailbox.FLAG_UNREAD, (List<String>) null, -1, account.getName(),
      null);
  }
}
