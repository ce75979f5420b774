/*
 * Drives the mobile module end to end through MobileFixture by posting WBXML-encoded ActiveSync
 * commands for one account and reading back the XML answer. Most tests use a random device id so
 * each one registers a fresh device. The Inbox tests send FolderSync first and then chain Sync
 * calls, each using the SyncKey returned by the one before, and the Tasks tests do the same. Other
 * tests reach past the protocol to the injector's managers (device DB, sync-state store, account
 * config, MIME merge, device-info handler) and check what they store or return. The two tests that
 * change account-wide settings restore them before they end.
 */
package com.jalretia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalretia.core.config.AccountConfig;
import com.jalretia.core.config.AccountConfigSetter;
import com.jalretia.core.config.AccountConfigSetterProvider;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.mobile.papi.GetDeviceInfoHandler;
import com.jalretia.mobile.properties.MobileProperties;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.devices.DbDeviceInfo;
import com.jalretia.mobile.v2.engine.devices.DeviceDbManager;
import com.jalretia.mobile.v2.engine.mime.MimeMergeManager;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateStoreWriter;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Test;
import org.openzal.zal.Metadata;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.SmtpListener;
import org.openzal.zal.SortedBy;
import org.openzal.zal.Utils;
import org.openzal.zal.calendar.Invite;
import org.openzal.zal.calendar.Sensitivity;

/**
 * ActiveSync requests through the module's handler: provisioning, the folder hierarchy and the
 * Inbox synced before and after a message arrives; mail sent from the phone, a search, a wipe.
 */
public class MobileActiveSyncJobTest
{
  /**
   * The tag constants hold the code page in the high byte and the token in the low byte; for
   * example FOLDER_SYNC is page 0x07, token 0x16.
   */
  private static final int FOLDER_SYNC   = 0x0716;
  private static final int FOLDER_KEY    = 0x0712;
  private static final int PROVISION     = 0x0E05;
  private static final int POLICIES      = 0x0E06;
  private static final int POLICY        = 0x0E07;
  private static final int POLICY_TYPE   = 0x0E08;
  private static final int POLICY_KEY    = 0x0E09;
  private static final int POLICY_STATUS = 0x0E0B;
  private static final int SYNC          = 0x0005;
  private static final int COLLECTIONS   = 0x001C;
  private static final int COLLECTION    = 0x000F;
  private static final int SYNC_KEY      = 0x000B;
  private static final int COLLECTION_ID = 0x0012;
  private static final int CLASS         = 0x0010;
  private static final int SEND_MAIL     = 0x1505;
  private static final int SAVE_IN_SENT  = 0x1508;
  private static final int MIME          = 0x1510;
  private static final int CLIENT_ID     = 0x1511;
  private static final int SEARCH        = 0x0F05;
  private static final int STORE         = 0x0F07;
  private static final int NAME          = 0x0F08;
  private static final int QUERY         = 0x0F09;
  private static final int AND           = 0x0F13;
  private static final int FREE_TEXT     = 0x0F15;

  /**
   * Returns the text of the first element named tag under any numbered namespace prefix, or null
   * when none is present; for "<n0:Status>1</n0:Status>" and "Status" it returns "1", and an empty
   * element yields "".
   */
  private static String value(String xml, String tag)
  {
    Matcher matcher = Pattern.compile("<n\\d+:" + tag + ">([^<]*)</").matcher(xml);
    return matcher.find() ? matcher.group(1) : null;
  }

  /**
   * A FolderSync request that carries only the given sync key; "0" asks for the full hierarchy.
   */
  private static byte[] folderSync(String key) throws Exception
  {
    return MobileFixture.wbxml(FOLDER_SYNC, null, FOLDER_KEY, key, null);
  }

  /**
   * A Sync request for collection "2", which the later comments treat as the Inbox, at the given
   * key.
   */
  private static byte[] sync(String key) throws Exception
  {
    return MobileFixture.wbxml(SYNC, null, COLLECTIONS, null, COLLECTION, null, SYNC_KEY, key, COLLECTION_ID, "2",
      null, null, null);
  }

  @Test
  public void provisionFolderSyncAndInboxSync() throws Exception
  {
    MobileFixture fixture = new MobileFixture();
    String device = "test" + new Random().nextInt(1000000);
    ConfigAccessor config = fixture.mInjector.getInstance(ConfigAccessor.class);

    // A wrong password is refused at the HTTP level with 401 before any ActiveSync status is
    // produced.
    assertEquals(401, fixture.post("FolderSync", device, "wrong", null, folderSync("0")).mStatus);

    // Enabling device management makes the server demand a policy key; the finally block switches
    // it back off even when an assertion fails, so the later requests here, which pass no policy
    // key, are not told to provision.
    config.set(MobileProperties.KEY_DEVICE_MANAGEMENT_ENABLED, "true");
    try
    {
      // No policy key yet: the device is told to provision.
      assertEquals("142", value(fixture.post("FolderSync", device, MobileFixture.sPassword, null, folderSync("0")).mXml, "Status"));
      // The first Provision, with no key, returns a temporary PolicyKey; the second sends that key
      // both in the request and inside Policy with status "1" to acknowledge it.
      String sent = value(fixture.post("Provision", device, MobileFixture.sPassword, null,
        MobileFixture.wbxml(PROVISION, null, POLICIES, null, POLICY, null, POLICY_TYPE, "MS-EAS-Provisioning-WBXML",
          null, null, null)).mXml, "PolicyKey");
      String confirmed = value(fixture.post("Provision", device, MobileFixture.sPassword, sent,
        MobileFixture.wbxml(PROVISION, null, POLICIES, null, POLICY, null, POLICY_TYPE, "MS-EAS-Provisioning-WBXML",
          POLICY_KEY, sent, POLICY_STATUS, "1", null, null, null)).mXml, "PolicyKey");
      // The key the server confirms equals the temporary one it issued.
      assertEquals(sent, confirmed);
      // With the confirmed key passed along, FolderSync now succeeds and lists the Inbox.
      String folders = fixture.post("FolderSync", device, MobileFixture.sPassword, confirmed, folderSync("0")).mXml;
      assertEquals("1", value(folders, "Status"));
      assertTrue(folders.contains(">Inbox<"));
    }
    finally
    {
      config.set(MobileProperties.KEY_DEVICE_MANAGEMENT_ENABLED, "false");
    }

    // Sync at key "0" only sets up the collection and returns its first key, so the message is
    // added afterwards and appears only in later windows.
    String first = value(fixture.post("Sync", device, MobileFixture.sPassword, null, sync("0")).mXml, "SyncKey");
    String subject = "arrived " + device;
    byte[] message = ("From: admin@example.com\r\nTo: user@example.com\r\nSubject: " + subject
      + "\r\n\r\nbody\r\n").getBytes(StandardCharsets.UTF_8);
    // The message is added straight to the mailbox in folder 2, with no protocol involved, so that
    // Sync has to pick it up as a change.
    fixture.mailbox().addMessage(null, new ByteArrayInputStream(message), message.length, System.currentTimeMillis(), 2,
      false, 0, (java.util.Collection<String>) null, -1, MobileFixture.sUser, null);
    // The Inbox may hold older mail: the new message comes in one of the windows.
    String key = first;
    String changes;
    do
    {
      changes = fixture.post("Sync", device, MobileFixture.sPassword, null, sync(key)).mXml;
      String next = value(changes, "SyncKey");
      // Each answer must move the key forward; reusing the sent key would loop on the same window.
      assertTrue(!next.equals(key));
      key = next;
    }
    while (!changes.contains(subject) && changes.contains("MoreAvailable"));
    assertTrue(changes, changes.contains(subject));
  }

  @Test
  public void sentMailReachesTheLocalInboxAndIsFoundByABodyWord() throws Exception
  {
    MobileFixture fixture = new MobileFixture();
    String device = "test" + new Random().nextInt(1000000);
    int port;
    // Binding port 0 and closing the socket yields a port number that is free at that moment for
    // the SMTP listener.
    try (ServerSocket free = new ServerSocket(0))
    {
      port = free.getLocalPort();
    }
    // The host's mail transfer agent, as the launcher starts it.
    System.setProperty("zal.smtp.port", String.valueOf(port));
    SmtpListener.start();

    String word = "word" + device;
    byte[] mime = ("From: " + MobileFixture.sUser + "\r\nTo: " + MobileFixture.sUser + "\r\nSubject: sent " + device
      + "\r\n\r\nthe " + word + " is in the body\r\n").getBytes(StandardCharsets.UTF_8);
    MobileFixture.Answer sent = fixture.post("SendMail", device, MobileFixture.sPassword, null,
      MobileFixture.wbxml(SEND_MAIL, null, CLIENT_ID, device, SAVE_IN_SENT, null, null, MIME, mime, null));
    // A successful SendMail returns an empty body rather than an XML status.
    assertEquals("", sent.mXml);
    // The sender and the recipient are the same account, so after delivery the message must be
    // found in folder 2 by its subject.
    assertTrue(fixture.mailbox().search(null, "inid:2 sent " + device, null, SortedBy.NONE, 1).hasNext());

    // A Mailbox Search of class Email with a FreeText word that occurs only in the body, so a
    // match proves the body was indexed.
    String found = fixture.post("Search", device, MobileFixture.sPassword, null, MobileFixture.wbxml(SEARCH, null,
      STORE, null, NAME, "Mailbox", QUERY, null, AND, null, CLASS, "Email", FREE_TEXT, word, null, null, null, null)).mXml;
    assertTrue(found, found.contains("sent " + device));
  }

  @Test
  public void aRequestedWipeReachesTheDeviceWithDeviceManagementOff() throws Exception
  {
    MobileFixture fixture = new MobileFixture();
    String device = "test" + new Random().nextInt(1000000);
    // The first FolderSync, with device management off, registers the device and succeeds with
    // status 1.
    assertEquals("1", value(fixture.post("FolderSync", device, MobileFixture.sPassword, null, folderSync("0")).mXml, "Status"));
    // What zxsuite mobile doWipeDevice does.
    fixture.mInjector.getInstance(DeviceDbManager.class)
      .setDeviceStatus(fixture.mailbox(), device, DbDeviceInfo.STATUS_DEVICE_WIPE_REQUESTED);

    // Even with device management off, the pending wipe makes FolderSync answer 142, and the
    // following Provision carries the RemoteWipe element.
    assertEquals("142", value(fixture.post("FolderSync", device, MobileFixture.sPassword, null, folderSync("0")).mXml, "Status"));
    String wipe = fixture.post("Provision", device, MobileFixture.sPassword, null,
      MobileFixture.wbxml(PROVISION, null, POLICIES, null, POLICY, null, POLICY_TYPE, "MS-EAS-Provisioning-WBXML",
        null, null, null)).mXml;
    assertTrue(wipe, wipe.contains("RemoteWipe"));
  }

  @Test
  public void resettingAnAccountsSyncStatesKeepsItsConfig() throws Exception
  {
    MobileFixture fixture = new MobileFixture();
    // Values start at 1000 and are random, so a folder id left from an earlier run is unlikely to
    // be reused.
    ItemId shared = new ItemId(1000 + new Random().nextInt(1000000));
    AccountConfigSetter setter = fixture.mInjector.getInstance(AccountConfigSetterProvider.class).get(fixture.mailbox());
    setter.changeAllowedSharedFolders(shared, true);
    setter.close();
    // What zxsuite mobile doResetAccount does once the account's devices are dropped.
    fixture.mInjector.getInstance(SyncStateStoreWriter.class).resetAccountState(fixture.mailbox());
    // The shared-folder permission written through the setter survives the reset of all sync
    // states.
    assertTrue(new AccountConfig(fixture.mailbox()).getAllowedSharedFolders().contains(shared));
  }

  @Test
  public void accountWithItsMobilePasswordRemovedLogsInWithItsOwn() throws Exception
  {
    MobileFixture fixture = new MobileFixture();
    AccountConfigSetter setter = fixture.mInjector.getInstance(AccountConfigSetterProvider.class).get(fixture.mailbox());
    // Set and unset each use their own setter, closed in turn, so the unset applies to the stored
    // password.
    setter.setMobilePassword("device-only");
    setter.close();
    setter = fixture.mInjector.getInstance(AccountConfigSetterProvider.class).get(fixture.mailbox());
    setter.unsetMobilePassword();
    setter.close();

    // After the unset the stored mobile password is the empty string, and login falls back to the
    // account password.
    assertEquals("", new AccountConfig(fixture.mailbox()).getMobilePassword());
    String folders = fixture.post("FolderSync", "test" + new Random().nextInt(1000000), MobileFixture.sPassword, null,
      folderSync("0")).mXml;
    assertTrue(folders, folders.contains(">Inbox<"));
  }

  @Test
  public void mobilePasswordIsStoredSaltedAndOneStoredAsSha1StillLogsIn() throws Exception
  {
    MobileFixture fixture = new MobileFixture();
    AccountConfigSetter setter = fixture.mInjector.getInstance(AccountConfigSetterProvider.class).get(fixture.mailbox());
    setter.setMobilePassword("device-pass");
    setter.close();
    String stored = new AccountConfig(fixture.mailbox()).getMobilePassword();
    // The stored value must not equal the bare Base64 SHA-1 of the password, so some salt or other
    // scheme is in use.
    assertFalse(stored, stored.equals(Utils.encodeFSSafeBase64(
      MessageDigest.getInstance("SHA1").digest("device-pass".getBytes(StandardCharsets.UTF_8)))));
    String folders = fixture.post("FolderSync", "test" + new Random().nextInt(1000000), "device-pass", null,
      folderSync("0")).mXml;
    assertTrue(folders, folders.contains(">Inbox<"));

    // A password stored before: the bare SHA-1 of "old-pass".
    Metadata data = fixture.mailbox().getConfig(null, "accountConfig");
    // Replaces the salted value inside the account's jsonConfig metadata with a plain SHA-1 entry,
    // so the legacy verification path is the one exercised.
    data.put("jsonConfig", data.get("jsonConfig", "{}").replace(stored, "xpKnsLVyfXytc2f67IUqnx0vZS0="));
    fixture.mailbox().setConfig(null, "accountConfig", data);
    folders = fixture.post("FolderSync", "test" + new Random().nextInt(1000000), "old-pass", null, folderSync("0")).mXml;
    assertTrue(folders, folders.contains(">Inbox<"));
    // Removes the mobile password so the account ends this test logging in with its own password
    // again.
    setter = fixture.mInjector.getInstance(AccountConfigSetterProvider.class).get(fixture.mailbox());
    setter.unsetMobilePassword();
    setter.close();
  }

  @Test
  public void undatedTaskAfterADatedOneHasNoDueDate() throws Exception
  {
    MobileFixture fixture = new MobileFixture();
    String device = "test" + new Random().nextInt(1000000);
    fixture.post("FolderSync", device, MobileFixture.sPassword, null, folderSync("0"));
    // 15: the host's Tasks folder.
    String key = value(fixture.post("Sync", device, MobileFixture.sPassword, null, MobileFixture.wbxml(SYNC, null,
      COLLECTIONS, null, COLLECTION, null, SYNC_KEY, "0", COLLECTION_ID, "15", null, null, null)).mXml, "SyncKey");
    String serverId = null;
    // Two Adds in sequence, the dated one first; each reuses the key the last answer gave, and the
    // client id becomes "c" plus the date, or "cnull" for the undated task.
    for (String due : new String[]{"2027-01-15T00:00:00.000Z", null})
    {
      // The undated task carries only its subject, while the dated one also sends two more
      // elements with the same timestamp.
      Object[] data = due == null ? new Object[]{0x0920, "undated"} : new Object[]{0x0920, "dated", 0x090D, due, 0x090C, due};
      List<Object> parts = new ArrayList<Object>(Arrays.asList(SYNC, null, COLLECTIONS, null, COLLECTION, null,
        SYNC_KEY, key, COLLECTION_ID, "15", 0x0016, null, 0x0007, null, 0x000C, "c" + due, 0x001D, null));
      parts.addAll(Arrays.asList(data));
      // The six nulls close the elements the parts above opened.
      parts.addAll(Arrays.asList(null, null, null, null, null, null));
      String answer = fixture.post("Sync", device, MobileFixture.sPassword, null, MobileFixture.wbxml(parts.toArray())).mXml;
      key = value(answer, "SyncKey");
      // serverId is overwritten on each pass, so after the loop it is the undated task's id.
      serverId = value(answer, "ServerId");
    }
    // The item is read from the mailbox, not the protocol answer, to check that no due date leaked
    // from the previous Add.
    Invite undated = fixture.mailbox().getCalendarItemById(null, Integer.parseInt(serverId)).getDefaultInviteOrNull();
    assertEquals("undated", undated.getSubject());
    assertFalse(undated.hasEndDate());
  }

  @Test
  public void anEmptySyncBeforeAnyFullOneAsksForTheFullRequest() throws Exception
  {
    MobileFixture fixture = new MobileFixture();
    String device = "test" + new Random().nextInt(1000000);
    fixture.post("FolderSync", device, MobileFixture.sPassword, null, folderSync("0"));
    // 13: the Sync request was empty and there is no earlier one to repeat.
    assertEquals("13", value(fixture.post("Sync", device, MobileFixture.sPassword, null, new byte[0]).mXml, "Status"));
  }

  @Test
  public void aStaleKeyAfterACollectionWithResponsesIsItsOwnCollection() throws Exception
  {
    MobileFixture fixture = new MobileFixture();
    String device = "test" + new Random().nextInt(1000000);
    fixture.post("FolderSync", device, MobileFixture.sPassword, null, folderSync("0"));
    // First key for the Tasks collection 15.
    String key = value(fixture.post("Sync", device, MobileFixture.sPassword, null, MobileFixture.wbxml(SYNC, null,
      COLLECTIONS, null, COLLECTION, null, SYNC_KEY, "0", COLLECTION_ID, "15", null, null, null)).mXml, "SyncKey");
    // One request holds two collections: an Add to Tasks at its valid key, then the Inbox at the
    // Tasks key with "/15/" changed to "/2/", which the server never issued for the Inbox.
    String answer = fixture.post("Sync", device, MobileFixture.sPassword, null, MobileFixture.wbxml(SYNC, null,
      COLLECTIONS, null, COLLECTION, null, SYNC_KEY, key, COLLECTION_ID, "15", 0x0016, null, 0x0007, null,
      0x000C, "added", 0x001D, null, 0x0920, "added", null, null, null, null,
      COLLECTION, null, SYNC_KEY, key.replace("/15/", "/2/"), COLLECTION_ID, "2", null, null, null)).mXml;
    // The Tasks collection answers the Add; the Inbox, with a key it never had, follows it with status 3.
    assertTrue(answer, answer.indexOf("</n0:Responses>") < answer.indexOf("<n0:Status>3</n0:Status>"));
    // The first and the last Collections element sit at the same position, so the answer has
    // exactly one Collections element holding both collections.
    assertEquals(answer, answer.indexOf("<n0:Collections>"), answer.lastIndexOf("<n0:Collections>"));
  }

  @Test
  public void recurringTaskKeepsTheFieldsAfterItsRecurrence() throws Exception
  {
    MobileFixture fixture = new MobileFixture();
    String device = "test" + new Random().nextInt(1000000);
    fixture.post("FolderSync", device, MobileFixture.sPassword, null, folderSync("0"));
    String key = value(fixture.post("Sync", device, MobileFixture.sPassword, null, MobileFixture.wbxml(SYNC, null,
      COLLECTIONS, null, COLLECTION, null, SYNC_KEY, "0", COLLECTION_ID, "15", null, null, null)).mXml, "SyncKey");
    // Recurrence (Tasks 0x0F) with Type, Start, Until and Interval, then Subject.
    String answer = fixture.post("Sync", device, MobileFixture.sPassword, null, MobileFixture.wbxml(SYNC, null,
      COLLECTIONS, null, COLLECTION, null, SYNC_KEY, key, COLLECTION_ID, "15", 0x0016, null, 0x0007, null,
      0x000C, "weekly", 0x001D, null, 0x090F, null, 0x0910, "1", 0x0911, "2027-01-04T00:00:00.000Z",
      0x0912, "2027-03-29T00:00:00.000Z", 0x0914, "1", null, 0x0920, "weekly", null, null, null, null, null, null)).mXml;
    // A ServerId in the answer shows the Add succeeded instead of being rejected over the
    // recurrence block.
    String serverId = value(answer, "ServerId");
    assertTrue(answer, serverId != null);
    // The subject after the recurrence block is still stored, so the parser continued past the
    // recurrence.
    assertEquals("weekly", fixture.mailbox().getCalendarItemById(null, Integer.parseInt(serverId))
      .getDefaultInviteOrNull().getSubject());
  }

  @Test
  public void privateTaskAddedFromThePhoneIsStoredPrivate() throws Exception
  {
    MobileFixture fixture = new MobileFixture();
    String device = "test" + new Random().nextInt(1000000);
    fixture.post("FolderSync", device, MobileFixture.sPassword, null, folderSync("0"));
    String key = value(fixture.post("Sync", device, MobileFixture.sPassword, null, MobileFixture.wbxml(SYNC, null,
      COLLECTIONS, null, COLLECTION, null, SYNC_KEY, "0", COLLECTION_ID, "15", null, null, null)).mXml, "SyncKey");
    // 0x091D: Tasks Sensitivity, 2 is private.
    String answer = fixture.post("Sync", device, MobileFixture.sPassword, null, MobileFixture.wbxml(SYNC, null,
      COLLECTIONS, null, COLLECTION, null, SYNC_KEY, key, COLLECTION_ID, "15", 0x0016, null, 0x0007, null, 0x000C, "c1",
      0x001D, null, 0x0920, "private", 0x091D, "2", null, null, null, null, null, null)).mXml;
    // The stored task is looked up by the ServerId from the answer and its sensitivity is checked
    // there.
    Invite task = fixture.mailbox().getCalendarItemById(null, Integer.parseInt(value(answer, "ServerId")))
      .getDefaultInviteOrNull();
    assertEquals(Sensitivity.PRIVATE, task.getSensitivity());
  }

  @Test
  public void fetchingAMissingItemAnswersNotFoundForIt() throws Exception
  {
    MobileFixture fixture = new MobileFixture();
    // ItemOperations (0x14) Fetch of a ServerId that no item has: 6 is NotFound.
    String answer = fixture.post("ItemOperations", "test" + new Random().nextInt(1000000), MobileFixture.sPassword, null,
      MobileFixture.wbxml(0x1405, null, 0x1406, null, 0x1407, "Mailbox", COLLECTION_ID, "2", 0x000D, "999999", null,
        null)).mXml;
    // (?s) lets "." match newlines in the multi-line XML, and \d+ accepts any namespace prefix on
    // Status.
    assertTrue(answer, answer.matches("(?s).*<n\\d+:Status>6</n\\d+:Status>.*"));
  }

  @Test
  public void deviceInfoOfADeviceThatNeverSyncedFoldersIsItsStoredData() throws Exception
  {
    MobileFixture fixture = new MobileFixture();
    String device = "test" + new Random().nextInt(1000000);
    // Only Provision is sent, so the device is stored but has never done a FolderSync.
    fixture.post("Provision", device, MobileFixture.sPassword, null, MobileFixture.wbxml(PROVISION, null, POLICIES, null,
      POLICY, null, POLICY_TYPE, "MS-EAS-Provisioning-WBXML", null, null, null));
    // What zxsuite mobile getDeviceInfo sends without verbose.
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("accountName", MobileFixture.sUser);
    parameters.put("deviceId", device);
    // The handler is called directly with the same parameters the command sends, and its JSON is
    // read from the "response" object.
    JSONObject answer = fixture.mInjector.getInstance(GetDeviceInfoHandler.class).handle(new ZEPAPIContext("test",
      "ZxMobile", "getDeviceInfo", parameters, null, true, true, false, null,
      fixture.mInjector.getInstance(ProvisioningImp.class))).json();
    assertEquals(answer.toString(), device, answer.getJSONObject("response").getString("deviceId"));
  }

  @Test
  public void aReplyMergedInlineOffersItsHtmlAsThePreferredAlternative() throws Exception
  {
    MobileFixture fixture = new MobileFixture();
    // The original message is HTML only, while the reply has no Content-Type and is read as plain
    // text.
    MimeMessage original = new MimeMessage(null, new ByteArrayInputStream(
      "Subject: a\r\nContent-Type: text/html\r\n\r\n<b>original</b>\r\n".getBytes(StandardCharsets.UTF_8)));
    MimeMessage reply = new MimeMessage(null, new ByteArrayInputStream(
      "Subject: Re: a\r\n\r\nreply\r\n".getBytes(StandardCharsets.UTF_8)));
    // Merges the reply inline with the original using UTF-8, then checks which alternative ends up
    // last.
    MimeMultipart merged = fixture.mInjector.getInstance(MimeMergeManager.class).getMergeBodyParts(original, reply, "UTF-8");
    // The last alternative is the one a client shows.
    assertTrue(merged.getBodyPart(merged.getCount() - 1).getContentType().startsWith("text/html"));
  }
}
