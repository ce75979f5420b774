// Stand-in for the host mail server's API (org.openzal.zal): the stand-in host's own user SOAP requests on the
// authenticated account's mailbox (urn:zimbraMail).
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.calendar.Invite;
import org.openzal.zal.exceptions.InvalidRequestException;
import org.openzal.zal.exceptions.NoSuchAccountException;
import org.openzal.zal.soap.QName;
import org.openzal.zal.soap.SoapHandler;
import org.openzal.zal.soap.SoapNode;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.SoapServiceManager;
import org.openzal.zal.soap.ZimbraContext;
import org.openzal.zal.soap.ZimbraExceptionContainer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Each request acts on the mailbox of the account the auth token belongs to, through its Mailbox (so blobs, rows,
 * redolog entries and listeners happen as for any change):
 * <pre>
 * AddMsgRequest            {"m":{"l":"2","content":"&lt;raw MIME&gt;"}}                 -&gt; {"m":{"id","l"}}
 * GetMsgRequest            {"m":{"id":"257"}}                -&gt; {"m":{"id","l","size","su","content","idx"}}
 * CreateFolderRequest      {"folder":{"name":"Work","l":"1","view":"message"}}    -&gt; {"folder":{"id","name","l"}}
 * CreateContactRequest     {"cn":{"l":"7","a":[{"n":"firstName","_content":"Ann"}]}} -&gt; {"cn":{"id","l"}}
 * CreateAppointmentRequest {"m":{"l":"10","inv":{"comp":{"name":"Meeting","loc":"Room",
 *                            "s":{"d":"20250101T100000Z"},"e":{"d":"20250101T110000Z"}}}}} -&gt; calItemId, invId
 * GetFolderRequest         {}                                  -&gt; {"folder":[{"id","name","l","view"}...]}
 * ItemActionRequest        {"action":{"op":"delete"|"move","id":"257","l":"3"}}    -&gt; {"action":{"op","id"}}
 * </pre>
 * "idx" of GetMsg is the text the host's indexing got from the attachments (Mailbox.addMessage).
 */
public class HostMailSoapHandlers
{
  public static final String sMailNamespace = "urn:zimbraMail";

  public static void install()
  {
    register("AddMsgRequest", new AddMsgHandler());
    register("GetMsgRequest", new GetMsgHandler());
    register("CreateFolderRequest", new CreateFolderHandler());
    register("CreateContactRequest", new CreateContactHandler());
    register("CreateAppointmentRequest", new CreateAppointmentHandler());
    register("GetFolderRequest", new GetFolderHandler());
    register("ItemActionRequest", new ItemActionHandler());
  }

  private static void register(@NotNull String name, @NotNull SoapHandler handler)
  {
    SoapServiceManager.registerHostHandler(false, new QName(name, sMailNamespace), handler);
  }

  private static abstract class MailHandler implements SoapHandler
  {
    @Override
    public boolean needsAuthentication(ZimbraContext context)
    {
      return true;
    }

    @Override
    public boolean needsAdminAuthentication(ZimbraContext context)
    {
      return false;
    }

    @Override
    public void handleRequest(ZimbraContext context, SoapResponse soapResponse, ZimbraExceptionContainer exceptionContainer)
    {
      try
      {
        String accountId = context.getTargetAccountId();
        Account account = accountId == null ? null : new ProvisioningImp().getAccountById(accountId);
        if (account == null) {
          throw new NoSuchAccountException(String.valueOf(accountId));
        }
        Mailbox mailbox = new MailboxManagerImp().getMailboxByAccount(account);
        handle(mailbox, new OperationContext(account), context, soapResponse);
      }
      catch (Exception e)
      {
        exceptionContainer.setException(e);
      }
    }

    abstract void handle(Mailbox mailbox, OperationContext octxt, ZimbraContext context, SoapResponse soapResponse)
      throws Exception;
  }

  @NotNull
  private static SoapNode element(@NotNull ZimbraContext context, @NotNull String name)
  {
    SoapNode node = context.getSubNode(name);
    if (node == null) {
      throw new InvalidRequestException("Missing " + name + " in " + context.getNodeName());
    }
    return node;
  }

  private static int intOf(@NotNull SoapNode node, @NotNull String name, int defaultValue)
  {
    String value = node.getParameter(name, "");
    if (value.isEmpty()) {
      return defaultValue;
    }
    try
    {
      return Integer.parseInt(value.trim());
    }
    catch (NumberFormatException e)
    {
      throw new InvalidRequestException("Invalid " + name + ": " + value);
    }
  }

  @NotNull
  private static SoapNode itemNode(@NotNull String name, @NotNull Item item)
  {
    SoapNode node = new SoapNode(name);
    node.getParameterMap().put("id", String.valueOf(item.getId()));
    node.getParameterMap().put("l", String.valueOf(item.getFolderId()));
    return node;
  }

  /**
   * The MIME content goes into folder "l" (Inbox by default), with the account as recipient.
   */
  private static class AddMsgHandler extends MailHandler
  {
    @Override
    void handle(Mailbox mailbox, OperationContext octxt, ZimbraContext context, SoapResponse soapResponse) throws Exception
    {
      SoapNode m = element(context, "m");
      String content = m.getParameter("content", "");
      if (content.isEmpty()) {
        throw new InvalidRequestException("Missing content in m");
      }
      byte[] raw = content.getBytes(StandardCharsets.UTF_8);
      Message message = mailbox.addMessage(octxt, new ByteArrayInputStream(raw), raw.length, null,
        intOf(m, "l", Mailbox.ID_INBOX), false, Mailbox.FLAG_UNREAD, (List<String>) null, -1,
        mailbox.getAccount().getName(), null);
      soapResponse.addNode(itemNode("m", message));
    }
  }

  /**
   * The content as the message's store serves it (whichever volume the blob is on).
   */
  private static class GetMsgHandler extends MailHandler
  {
    @Override
    void handle(Mailbox mailbox, OperationContext octxt, ZimbraContext context, SoapResponse soapResponse)
    {
      int id = intOf(element(context, "m"), "id", -1);
      Message message = mailbox.getMessageById(octxt, id);
      SoapNode node = itemNode("m", message);
      node.getParameterMap().put("size", String.valueOf(message.getSize()));
      node.getParameterMap().put("su", message.getSubject() == null ? "" : message.getSubject());
      node.getParameterMap().put("content", new String(message.getContent(), StandardCharsets.UTF_8));
      String indexed = new Metadata(message.getUnderlyingData().metadata).get("idx");
      if (indexed != null) {
        node.getParameterMap().put("idx", indexed);
      }
      soapResponse.addNode(node);
    }
  }

  private static class CreateFolderHandler extends MailHandler
  {
    @Override
    void handle(Mailbox mailbox, OperationContext octxt, ZimbraContext context, SoapResponse soapResponse)
    {
      SoapNode f = element(context, "folder");
      String name = f.getParameter("name", "");
      if (name.isEmpty()) {
        throw new InvalidRequestException("Missing name in folder");
      }
      String view = f.getParameter("view", "");
      byte defaultView = view.isEmpty() ? Mailbox.TYPE_UNKNOWN : MailItemType.of(view).toByte();
      Folder folder = mailbox.createFolder(octxt, name, intOf(f, "l", Mailbox.ID_USER_ROOT), (byte) 0, defaultView, 0,
        null, null);
      SoapNode node = itemNode("folder", folder);
      node.getParameterMap().put("name", folder.getName());
      soapResponse.addNode(node);
    }
  }

  /**
   * Fields as {"n": name, "_content": value} entries of "a", into folder "l" (Contacts by default).
   */
  private static class CreateContactHandler extends MailHandler
  {
    @Override
    void handle(Mailbox mailbox, OperationContext octxt, ZimbraContext context, SoapResponse soapResponse)
    {
      SoapNode cn = element(context, "cn");
      Map<String, String> fields = new LinkedHashMap<String, String>();
      for (SoapNode a : cn.getChildren())
      {
        String name = a.getParameter("n", "");
        if (a.getName().equals("a") && !name.isEmpty()) {
          fields.put(name, a.getText());
        }
      }
      if (fields.isEmpty()) {
        throw new InvalidRequestException("Missing fields (a) in cn");
      }
      Contact contact = mailbox.createContact(octxt, new ParsedContact(fields), intOf(cn, "l", 7));
      soapResponse.addNode(itemNode("cn", contact));
    }
  }

  /**
   * A single appointment from m/inv/comp: name, loc, desc, uid (a new one when absent), start s/d and end e/d
   * ("yyyyMMddTHHmmssZ" UTC, "yyyyMMddTHHmmss" floating, "yyyyMMdd" all day), into folder "l" (Calendar by default).
   */
  private static class CreateAppointmentHandler extends MailHandler
  {
    @Override
    void handle(Mailbox mailbox, OperationContext octxt, ZimbraContext context, SoapResponse soapResponse)
    {
      SoapNode m = element(context, "m");
      SoapNode inv = m.getSubNode("inv");
      SoapNode comp = inv == null ? null : inv.getSubNode("comp");
      if (comp == null) {
        throw new InvalidRequestException("Missing m/inv/comp");
      }
      String uid = comp.getParameter("uid", "");
      if (uid.isEmpty()) {
        uid = UUID.randomUUID().toString();
      }
      StringBuilder ics = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:stand-in host\r\nBEGIN:VEVENT\r\n");
      ics.append("UID:").append(uid).append("\r\n");
      ics.append("DTSTAMP:").append(ProvisioningImp.formatGeneralizedTime(new java.util.Date()).replaceFirst("(\\d{8})", "$1T"))
        .append("\r\n");
      ics.append("SUMMARY:").append(escape(comp.getParameter("name", ""))).append("\r\n");
      if (!comp.getParameter("loc", "").isEmpty()) {
        ics.append("LOCATION:").append(escape(comp.getParameter("loc", ""))).append("\r\n");
      }
      if (!comp.getParameter("desc", "").isEmpty()) {
        ics.append("DESCRIPTION:").append(escape(comp.getParameter("desc", ""))).append("\r\n");
      }
      // Only the "d" value of s and e is read here: a "tz" attribute is ignored, so a time without
      // "Z" stays floating. Attendees, organizer and recurrence given in comp are not carried over
      // either, unlike Zimbra's CreateAppointmentRequest, which honours all of them.
      ics.append(dateLine("DTSTART", comp.getSubNode("s")));
      if (comp.getSubNode("e") != null) {
        ics.append(dateLine("DTEND", comp.getSubNode("e")));
      }
      ics.append("END:VEVENT\r\nEND:VCALENDAR\r\n");
      List<Invite> invites = Invite.fromICalendar(ics.toString(), mailbox.getAccount());
      if (invites.isEmpty()) {
        throw new InvalidRequestException("No appointment in m/inv/comp");
      }
      int calItemId = mailbox.addInvite(octxt, invites.get(0), intOf(m, "l", 10), null, false, false, true);
      soapResponse.setValue("calItemId", String.valueOf(calItemId));
      soapResponse.setValue("invId", calItemId + "-" + calItemId);
      soapResponse.setValue("uid", uid);
    }

    @NotNull
    private static String dateLine(@NotNull String property, SoapNode date)
    {
      String d = date == null ? "" : date.getParameter("d", "");
      if (!d.matches("\\d{8}(T\\d{6}Z?)?")) {
        throw new InvalidRequestException("Invalid or missing " + property + " date (d): " + d);
      }
      return property + (d.length() == 8 ? ";VALUE=DATE:" : ":") + d + "\r\n";
    }

    @NotNull
    private static String escape(@NotNull String text)
    {
      return text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n");
    }
  }

  private static class GetFolderHandler extends MailHandler
  {
    @Override
    void handle(Mailbox mailbox, OperationContext octxt, ZimbraContext context, SoapResponse soapResponse)
    {
      // Every folder comes back as one flat entry that names its parent only in "l". Zimbra's
      // GetFolderRequest instead nests each subfolder inside its parent, under the root folder.
      for (Item item : mailbox.getItemList(Mailbox.TYPE_FOLDER, octxt))
      {
        SoapNode node = itemNode("folder", item);
        node.getParameterMap().put("name", item.getName() == null ? "" : item.getName());
        if (item instanceof Folder) {
          node.getParameterMap().put("view", MailItemType.of(((Folder) item).getDefaultView()));
        }
        soapResponse.addNode(node);
      }
    }
  }

  /**
   * "delete" removes the items (comma separated ids), "move" puts them in folder "l".
   */
  private static class ItemActionHandler extends MailHandler
  {
    @Override
    void handle(Mailbox mailbox, OperationContext octxt, ZimbraContext context, SoapResponse soapResponse)
    {
      SoapNode action = element(context, "action");
      String op = action.getParameter("op", "");
      String ids = action.getParameter("id", "");
      if (ids.isEmpty()) {
        throw new InvalidRequestException("Missing id in action");
      }
      for (String id : ids.split(","))
      {
        int itemId = Integer.parseInt(id.trim());
        if (op.equals("delete")) {
          mailbox.delete(octxt, itemId, Mailbox.TYPE_UNKNOWN);
        } else if (op.equals("move")) {
          mailbox.move(octxt, itemId, Mailbox.TYPE_UNKNOWN, intOf(action, "l", -1));
        } else {
          // Only "delete" and "move" are taken, and any other op fails here, unlike Zimbra's
          // ItemActionRequest, which also handles ops such as "read", "flag", "tag" and "trash".
          throw new InvalidRequestException("Unknown op " + op + " (delete, move)");
        }
      }
      SoapNode node = new SoapNode("action");
      node.getParameterMap().put("op", op);
      node.getParameterMap().put("id", ids);
      soapResponse.addNode(node);
    }
  }
}
