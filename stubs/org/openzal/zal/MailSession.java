// Stand-in for the host mail server's API (org.openzal.zal): javax.mail sessions for SMTP on this machine.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.mail.Session;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class MailSession
{
  static final String A_zimbraSmtpHostname = "zimbraSmtpHostname";
  static final String A_zimbraSmtpPort = "zimbraSmtpPort";

  private static Session sSession;

  /**
   * The shared session; SMTP goes to the first host of getSmtpHosts (system property `zal.smtp.host`, default localhost).
   */
  @NotNull
  public static synchronized Session getSession()
  {
    if (sSession == null)
    {
      sSession = Session.getInstance(smtpProperties(null, null));
    }
    return sSession;
  }

  /**
   * A new session for mail sent by the account (envelope sender = the account's address).
   */
  @NotNull
  public static Session getSmtpSession(@Nullable Account account)
  {
    return Session.getInstance(smtpProperties(account, null));
  }

  /**
   * The SMTP hosts of the domain (attribute zimbraSmtpHostname), else those of this server, else the default host.
   */
  @NotNull
  public static List<String> getSmtpHosts(@Nullable Domain domain)
  {
    List<String> hosts = new ArrayList<String>();
    if (domain != null)
    {
      hosts.addAll(domain.getMultiAttr(A_zimbraSmtpHostname));
    }
    if (hosts.isEmpty())
    {
      try
      {
        hosts.addAll(new ProvisioningImp().getLocalServer().getMultiAttr(A_zimbraSmtpHostname));
      }
      catch (RuntimeException e)
      {
        // no local server configured: the default host below
      }
    }
    if (hosts.isEmpty())
    {
      hosts.add(defaultHost());
    }
    return hosts;
  }

  @NotNull
  private static Properties smtpProperties(@Nullable Account account, @Nullable Domain domain)
  {
    Properties props = new Properties();
    props.setProperty("mail.transport.protocol", "smtp");
    props.setProperty("mail.smtp.host", getSmtpHosts(domain).get(0));
    props.setProperty("mail.smtp.port", String.valueOf(getSmtpPort()));
    // The timeouts are fixed at 60 seconds in this stub, whereas the host takes its SMTP timeout
    // from the server configuration.
    props.setProperty("mail.smtp.connectiontimeout", "60000");
    props.setProperty("mail.smtp.timeout", "60000");
    props.setProperty("mail.smtp.localhost", "localhost");
    if (account != null && account.getName() != null)
    {
      props.setProperty("mail.smtp.from", account.getName());
    }
    return props;
  }

  /**
   * The SMTP port of the host's mail transfer agent (system property `zal.smtp.port`, default 25).
   */
  static int getSmtpPort()
  {
    // The port comes from a system property in this stub, unlike the host, which reads
    // zimbraSmtpPort from the server configuration.
    return Integer.getInteger("zal.smtp.port", 25);
  }

  @NotNull
  private static String defaultHost()
  {
    return System.getProperty("zal.smtp.host", "localhost");
  }
}
