// Stand-in for the host mail server's mail transfer agent: an SMTP listener on the host and port MailSession names,
// which delivers mail for this server's accounts into their Inbox (Mailbox.addMessage) and refuses other recipients.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SmtpListener implements Runnable
{
  private final ServerSocket mServerSocket;

  private SmtpListener(@NotNull ServerSocket serverSocket)
  {
    mServerSocket = serverSocket;
  }

  /**
   * Listens on the first SMTP host of MailSession (this machine) and its SMTP port, in a daemon thread.
   */
  public static void start()
  {
    String host = MailSession.getSmtpHosts(null).get(0);
    ServerSocket serverSocket;
    try
    {
      serverSocket = new ServerSocket(MailSession.getSmtpPort(), 50, InetAddress.getByName(host));
    }
    catch (IOException e)
    {
      System.err.println("No SMTP listener on " + host + ":" + MailSession.getSmtpPort() + " (" + e.getMessage()
        + "): mail is not delivered; -Dzal.smtp.port= picks another port");
      return;
    }
    Thread thread = new Thread(new SmtpListener(serverSocket), "zal-smtp");
    thread.setDaemon(true);
    thread.start();
    System.out.println("SMTP " + host + ":" + MailSession.getSmtpPort() + " delivers to this server's accounts");
  }

  @Override
  public void run()
  {
    while (true)
    {
      try
      {
        final Socket socket = mServerSocket.accept();
        Thread session = new Thread(new Runnable()
        {
          @Override
          public void run()
          {
            serve(socket);
          }
        }, "zal-smtp-session");
        session.setDaemon(true);
        session.start();
      }
      catch (IOException e)
      {
        System.err.println("SMTP listener stopped: " + e.getMessage());
        return;
      }
    }
  }

  private static void serve(@NotNull Socket socket)
  {
    try
    {
      try
      {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        reply(out, "220 localhost ESMTP");
        List<Account> recipients = new ArrayList<Account>();
        String line;
        while ((line = in.readLine()) != null)
        {
          String command = line.length() < 4 ? line.toUpperCase(Locale.ROOT) : line.substring(0, 4).toUpperCase(Locale.ROOT);
          if (command.equals("HELO") || command.equals("EHLO"))
          {
            reply(out, "250 localhost");
          }
          else if (command.equals("MAIL") || command.equals("RSET"))
          {
            recipients.clear();
            reply(out, "250 OK");
          }
          else if (command.equals("RCPT"))
          {
            String address = line.substring(line.indexOf(':') + 1).trim().replaceAll("^<|>.*$", "");
            ProvisioningImp provisioning = new ProvisioningImp();
            Account account = provisioning.getAccountByName(address);
            if (account != null && provisioning.onLocalServer(account))
            {
              recipients.add(account);
              reply(out, "250 OK");
            }
            else
            {
              reply(out, "550 No such user here: " + address);
            }
          }
          else if (command.equals("DATA"))
          {
            if (recipients.isEmpty())
            {
              reply(out, "554 No valid recipients");
              continue;
            }
            reply(out, "354 End data with <CR><LF>.<CR><LF>");
            byte[] message = readData(in);
            try
            {
              for (Account account : recipients)
              {
                new MailboxManagerImp().getMailboxByAccount(account).addMessage(null, new ByteArrayInputStream(message),
                  message.length, null, Mailbox.ID_INBOX, false, Mailbox.FLAG_UNREAD, (List<String>) null, -1,
                  account.getName(), null);
              }
              reply(out, "250 OK delivered");
            }
            catch (RuntimeException e)
            {
              reply(out, "451 Delivery failed: " + e.getMessage());
            }
            recipients.clear();
          }
          else if (command.equals("NOOP"))
          {
            reply(out, "250 OK");
          }
          else if (command.equals("QUIT"))
          {
            reply(out, "221 Bye");
            return;
          }
          else
          {
            reply(out, "502 Command not implemented");
          }
        }
      }
      finally
      {
        socket.close();
      }
    }
    catch (IOException | RuntimeException e)
    {
      System.err.println("SMTP session failed: " + e);
    }
  }

  @NotNull
  private static byte[] readData(@NotNull BufferedReader in) throws IOException
  {
    ByteArrayOutputStream message = new ByteArrayOutputStream();
    String line;
    while ((line = in.readLine()) != null && !line.equals("."))
    {
      String text = (line.startsWith(".") ? line.substring(1) : line) + "\r\n";
      message.write(text.getBytes(StandardCharsets.ISO_8859_1));
    }
    return message.toByteArray();
  }

  private static void reply(@NotNull PrintWriter out, @NotNull String text)
  {
    out.print(text + "\r\n");
    out.flush();
  }
}
