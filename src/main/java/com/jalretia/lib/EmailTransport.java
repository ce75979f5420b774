/*
 * Sends an EmailMessage over SMTP, using a session chosen for the sender and the SMTP hosts listed
 * for the sender's domain. A null sender passes a null domain.
 */
package com.jalretia.lib;

import java.io.IOException;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;

import org.jetbrains.annotations.Nullable;
import org.openzal.zal.Account;
import org.openzal.zal.Domain;
import org.openzal.zal.MailSession;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class EmailTransport
{
  private final Provisioning mProvisioning;

  public EmailTransport(Provisioning provisioning)
  {
    mProvisioning = provisioning;
  }

  public void sendMessage(
    @Nullable Account sender,
    EmailMessage mm
  ) throws MessagingException, ZimbraException, IOException
  {

    // A null sender is allowed. Its domain then stays null and is passed as null to getSmtpHosts.
    Session session = MailSession.getSmtpSession(sender);
    Domain senderDomain = null;
    if (sender != null) {
      senderDomain = mProvisioning.getDomain(sender);
    }
    // only the first configured SMTP host is used
    for (String hostname : MailSession.getSmtpHosts(senderDomain)) {
      // The host is set in the session properties before the transport is created, so the
      // connection goes to this host. An empty host list sends nothing and raises no error.
      session.getProperties().setProperty("mail.smtp.host", hostname);
      // Recipients come from the message headers, so they must be set before sending.
      Address[] rcptAddresses = mm.getAllRecipients();
      Transport transport = session.getTransport("smtp");
      try {
        transport.connect();
        transport.sendMessage(mm.getMimeMessage(), rcptAddresses);
      }
      finally {
        // The transport is closed even when connect or send throws, and that exception then leaves
        // the method without any other host being tried.
        transport.close();
      }

      break;
    }
  }
}
