/*
 * Runs the backup module's actions end to end against one shared fixture. A class-level setup
 * creates an account with two messages and runs a smart scan. Each test then calls an action
 * through the fixture's run or runAndWait helpers and checks the JSON answer, the files in the
 * backup store or the mailbox. The static fields are shared by every test. Because
 * itemSearchAndGetItemReadTheBackup deletes the shared second message, what other tests see of
 * that account depends on the order in which JUnit runs the methods. Most tests create their own
 * account, or a domain named with System.nanoTime(), so repeated runs do not collide.
 */
package com.jalretia.backup;

import com.jalretia.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.backup.v2.PurgeDigestList;
import com.jalretia.lib.PublicAPIManager;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.license.LicenseManager;
import com.jalretia.license.licenses.License;
import com.jalretia.license.licenses.TrialLicense;
import com.jalretia.notification.NotificationStore;
import com.jalretia.notification.StoredNotification;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openzal.zal.Account;
import org.openzal.zal.Domain;
import org.openzal.zal.GrantedBy;
import org.openzal.zal.GranteeType;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.RightConstants;
import org.openzal.zal.Targetby;
import org.openzal.zal.provisioning.TargetType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The ZxBackup jobs run as a user runs them, through the module the entry joins; one account with
 * two messages is backed up by a smart scan before the jobs.
 */
public class BackupModuleJobTest
{
  /**
   * Created once in smartScanOfAMailbox and stopped in stop(). Every test and helper reaches the
   * server through it.
   */
  private static BackupFixture sFixture;
  private static Account       sAccount;
  /**
   * Ids of the two messages added before the class-wide smart scan. Tests read sFirst back by its
   * subject "first", and one test deletes sSecond.
   */
  private static int           sFirst;
  private static int           sSecond;

  @BeforeClass
  public static void smartScanOfAMailbox() throws Exception
  {
    sFixture = new BackupFixture();
    // The account and both messages must exist before the smart scan, so that the scan stores them
    // and the item-file checks can find them.
    sAccount = sFixture.createAccount("backup");
    sFirst = sFixture.addMessage(sAccount, "first");
    sSecond = sFixture.addMessage(sAccount, "second");
    assertTrue(sFixture.smartScan().getBoolean("ok"));
  }

  @AfterClass
  public static void stop() throws Exception
  {
    sFixture.stop();
  }

  /**
   * Returns the "response" object as text, so callers can check for a name or id with contains()
   * instead of walking the JSON.
   */
  private static String admin(JSONObject answer)
  {
    return answer.getJSONObject("response").toString();
  }

  @Test
  public void smartScanFillsTheStoreAndTheQueriesReadIt() throws Exception
  {
    // The item file of the first message exists only if the class-level smart scan wrote it into
    // the store.
    assertTrue(sFixture.itemFile(sAccount, sFirst).exists());
    JSONObject stat = sFixture.run("getBackupInfo").getJSONObject("response")
      .getJSONObject("backupStat").getJSONObject("scan");
    assertTrue(stat.getLong("numBackupedItems") > 0);
    // List parameters such as domainList are passed as JSON array text, because every parameter
    // reaches the action as a string.
    assertTrue(admin(sFixture.run("getAvailableAccounts", "domainList", "[\"example.com\"]"))
      .contains(sAccount.getName()));
    assertTrue(admin(sFixture.run("getAccountInfo", "account", sAccount.getName())).contains(sAccount.getId()));
  }

  /**
   * A delegated admin reads the backup statistics of the accounts of the domain it holds, not of
   * another domain's.
   */
  @Test
  public void delegatedAdminReadsTheBackupInfoOfItsOwnDomainOnly() throws Exception
  {
    // A domain with a unique name, so the delegated admin's rights cover only the account created
    // below.
    String domain = "deleg-" + System.nanoTime() + ".example";
    sFixture.mProvisioning.createDomain(domain, new HashMap<String, Object>());
    // The delegated-admin attribute is set at creation. The grant below limits its rights to this
    // one domain.
    Account delegated = sFixture.mProvisioning.createAccount("boss@" + domain, "password",
      new HashMap<String, Object>(Collections.singletonMap(ProvisioningImp.A_zimbraIsDelegatedAdminAccount, "TRUE")));
    sFixture.mProvisioning.grantRight(TargetType.domain.getCode(), Targetby.name, domain, GranteeType.GT_USER.getCode(),
      GrantedBy.name, delegated.getName(), RightConstants.RT_domainAdminRights);
    Account own = sFixture.mProvisioning.createAccount("own@" + domain, "password", new HashMap<String, Object>());
    // A scan is needed so that "own" has backup statistics that the delegated admin can read.
    sFixture.smartScan();

    // The same request is made twice: once for an account of the delegated domain and once for the
    // shared account in example.com.
    for (Account account : Arrays.asList(own, sAccount))
    {
      // The context carries the delegated account as the requester, so the module's permission
      // check applies to it rather than to a global admin.
      ZEPAPIContext context = new ZEPAPIContext("test", "ZxBackup", "getAccountBackupInfo",
        new HashMap<String, String>(Collections.singletonMap("account", account.getId())), null, true, false, true, delegated, sFixture.mProvisioning);
      // The identity comparison gives the expected result: ok must be true for the own-domain
      // account and false for the shared one.
      assertEquals(account == own, sFixture.mInjector.getInstance(PublicAPIManager.class).execPAPIRequest(context).json()
        .getBoolean("ok"));
    }
  }

  /**
   * The mail of an account deleted before the scanner read it holds up no one else's.
   */
  @Test
  public void realTimeScannerBacksUpANewMessageByItself() throws Exception
  {
    // Two messages are added and the account is deleted before any scan reads them. The test
    // checks that this pending mail does not stop the scanner from storing the shared account's
    // next message.
    Account gone = sFixture.createAccount("gone");
    sFixture.addMessage(gone, "unread one");
    sFixture.addMessage(gone, "unread two");
    sFixture.mProvisioning.deleteAccount(gone);
    int id = sFixture.addMessage(sAccount, "real time");
    File item = sFixture.itemFile(sAccount, id);
    // Polls every 100 ms, up to 150 times, for at most about 15 s, until the real-time scanner
    // writes the item file.
    for (int i = 0; i < 150 && !item.exists(); i++)
    {
      Thread.sleep(100);
    }
    assertTrue(item.exists());
  }

  @Test
  public void undeleteBringsADeletedMessageBackInADatedFolder() throws Exception
  {
    Account account = sFixture.createAccount("undelete");
    int id = sFixture.addMessage(account, "to undelete");
    // The start date is set one minute before now, so the undelete window begins before the
    // message was added and deleted.
    long start = System.currentTimeMillis() - 60000L;
    // The first scan stores the message and the second records its deletion. Undelete needs both
    // in the store.
    sFixture.smartScan();
    sFixture.mailbox(account).delete(null, id, BackupFixture.TYPE_MESSAGE);
    sFixture.smartScan();

    assertTrue(sFixture.runAndWait("doUndelete", "accountName", account.getName(), "startDate",
      String.valueOf(start), "notificationMails", "[]").getBoolean("ok"));
    assertEquals(1, sFixture.messages(account).size());
    // The message comes back in a folder named "undelete" followed by digits, underscores and
    // spaces, which is the dated folder the test name refers to.
    assertTrue(sFixture.messages(account).get(0).matches("/undelete [0-9_ ]+/message: to undelete"));
  }

  /**
   * Restores the source's backup into a new account in example.com and fails the test unless the
   * answer is ok. It returns the looked-up account, which is null if the restore created none.
   */
  private static Account restoreOnNew(Account source) throws Exception
  {
    String newName = "restored-" + System.nanoTime() + "@example.com";
    assertTrue(sFixture.runAndWait("doRestoreOnNewAccount", "srcAccountName", source.getName(),
      "dstAccountName", newName, "notificationMails", "[]").getBoolean("ok"));
    return sFixture.mProvisioning.getAccountByName(newName);
  }

  @Test
  public void restoreOnNewAccountIntoAnUnknownDomainIsRefused() throws Exception
  {
    // The domain of the destination was never created, so the restore must answer not ok. The
    // answer text is shown if the assertion fails.
    JSONObject answer = sFixture.runAndWait("doRestoreOnNewAccount", "srcAccountName", sAccount.getName(),
      "dstAccountName", "new@unknown-" + System.nanoTime() + ".example", "notificationMails", "[]");
    assertFalse(answer.toString(), answer.getBoolean("ok"));
  }

  @Test
  public void restoreOnNewAccountGivesTheSameItems() throws Exception
  {
    Account account = sFixture.createAccount("restore");
    sFixture.addMessage(account, "one");
    sFixture.addMessage(account, "two");
    sFixture.smartScan();
    // Both sides are the fixture's message listing, so the restored account must hold the same
    // folder and subject pairs.
    assertEquals(sFixture.messages(account), sFixture.messages(restoreOnNew(account)));
  }

  /**
   * Under the trial licence a backup whose account state starts more than 30 days before the
   * licence does is not restored; one within the 30 days is.
   */
  @Test
  public void trialRestoresOnlyBackupsOfItsThirtyDayWindow() throws Exception
  {
    License license = sFixture.mInjector.getInstance(LicenseManager.class).getLicense();
    // The test is skipped, not failed, when the running licence is not a trial.
    Assume.assumeTrue(license instanceof TrialLicense);
    long trialStart = ((TrialLicense) license).getStartDate().getTimeInMillis();
    Account account = sFixture.createAccount("trial");
    sFixture.addMessage(account, "old");
    sFixture.smartScan();
    File accountInfo = new File(sFixture.accountDir(account), "account_info");

    // 31 days is 31 × 86400000 = 2,678,400,000 ms, which is above the int maximum. The L suffix
    // keeps the product a long. Every state of account_info is moved before the trial start.
    setStartDates(accountInfo, trialStart - 31 * 86400000L, false);
    Account tooOld = restoreOnNew(account);
    // Either no account was created, or it holds no messages. Both count as "not restored".
    assertTrue(tooOld == null || sFixture.messages(tooOld).isEmpty());

    // 29 days is inside the 30-day window, so the same backup must now restore its one message.
    setStartDates(accountInfo, trialStart - 29 * 86400000L, false);
    assertEquals(Arrays.asList("/Inbox: old"), sFixture.messages(restoreOnNew(account)));
  }

  /**
   * Sets start_date of every state of a backup file, or of its last state only.
   */
  private static void setStartDates(File file, long startDate, boolean lastOnly) throws Exception
  {
    // The whole file is parsed as one JSON array of states, each with a start_date.
    JSONArray states = JSONArray.fromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    // With lastOnly the loop starts at the last index. For a three-state array, only index 2
    // changes.
    for (int i = lastOnly ? states.size() - 1 : 0; i < states.size(); i++)
    {
      states.getJSONObject(i).put("start_date", startDate);
    }
    // The whole array is written back, replacing the file's contents.
    Files.write(file.toPath(), states.toString().getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void itemSearchAndGetItemReadTheBackup() throws Exception
  {
    // Deletes the shared second message. The scan that follows records the deletion, so the search
    // below sees it.
    sFixture.mailbox(sAccount).delete(null, sSecond, BackupFixture.TYPE_MESSAGE);
    sFixture.smartScan();
    JSONObject found = sFixture.run("doItemSearch", "account", sAccount.getName());
    // The search answer must hold exactly one entry, the deleted second message, while the first
    // message is still in the mailbox.
    assertEquals(1, found.getJSONArray("mainArray").size());
    assertEquals(String.valueOf(sSecond), found.getJSONArray("mainArray").getJSONObject(0).getString("itemId"));

    // Reads the first message back from the backup by its id and checks the stored subject.
    JSONObject item = sFixture.run("getItem", "account", sAccount.getName(), "itemId", String.valueOf(sFirst))
      .getJSONObject("response");
    assertEquals("first", item.getString("subject"));
  }

  @Test
  public void exportThenExternalRestoreBringsBackTheDeletedAccount() throws Exception
  {
    // A fresh domain means the export and the restore below cover only this account.
    String domain = "export-" + System.nanoTime() + ".example";
    sFixture.mProvisioning.createDomain(domain, new HashMap<String, Object>());
    Account account = sFixture.mProvisioning.createAccount("exported@" + domain, "password",
      new HashMap<String, Object>());
    sFixture.addMessage(account, "exported");
    File export = Files.createTempDirectory("zxexport").toFile();
    assertTrue(sFixture.runAndWait("doExport", "dataPath", export.getPath(), "domainList", "[\"" + domain + "\"]",
      "notificationMails", "[]").getBoolean("ok"));

    // The account is deleted, so the external restore has to create it again from the export.
    sFixture.mProvisioning.deleteAccount(account);
    assertTrue(sFixture.runAndWait("doExternalRestore", "dataPath", export.getPath(), "accountList", "[\"all\"]",
      "domainList", "[\"" + domain + "\"]", "notificationMails", "[]").getBoolean("ok"));
    Account restored = sFixture.mProvisioning.getAccountByName("exported@" + domain);
    assertEquals(Arrays.asList("/Inbox: exported"), sFixture.messages(restored));
  }

  /**
   * An external restore that cannot create its second account still leaves the mail of the first
   * one to the real-time scanner.
   */
  @Test
  public void externalRestoreFailingOnALaterAccountUnlocksTheOnesCreated() throws Exception
  {
    // Two accounts are created first, then the domain's limit is set to 1, so the restore can
    // recreate only one of them.
    String domain = "full-" + System.nanoTime() + ".example";
    Domain full = sFixture.mProvisioning.createDomain(domain, new HashMap<String, Object>());
    Account one = sFixture.mProvisioning.createAccount("one@" + domain, "password", new HashMap<String, Object>());
    Account two = sFixture.mProvisioning.createAccount("two@" + domain, "password", new HashMap<String, Object>());
    sFixture.mProvisioning.modifyAttrs(full, Collections.singletonMap(ProvisioningImp.A_zimbraDomainMaxAccounts, "1"));
    File export = Files.createTempDirectory("zxexport").toFile();
    // The export and restore answers are not checked, because the restore is meant to fail part
    // way.
    sFixture.runAndWait("doExport", "dataPath", export.getPath(), "domainList", "[\"" + domain + "\"]",
      "notificationMails", "[]");
    sFixture.mProvisioning.deleteAccount(one);
    sFixture.mProvisioning.deleteAccount(two);
    sFixture.runAndWait("doExternalRestore", "dataPath", export.getPath(), "accountList", "[\"all\"]",
      "domainList", "[\"" + domain + "\"]", "notificationMails", "[]");

    Account created = sFixture.mProvisioning.getAccountByName("one@" + domain);
    // Whichever of the two accounts the restore created is used. The test does not depend on which
    // one came first.
    created = created != null ? created : sFixture.mProvisioning.getAccountByName("two@" + domain);
    // A new message in the recreated account must reach the store through the real-time scanner,
    // which shows the restore did not leave that account locked.
    File item = sFixture.itemFile(created, sFixture.addMessage(created, "after the restore"));
    for (int i = 0; i < 150 && !item.exists(); i++)
    {
      Thread.sleep(100);
    }
    assertTrue(item.exists());
  }

  /**
   * Joins the text of every stored notification whose operation id equals the answer's
   * response.operationId. It returns "" when none match yet.
   */
  private static String notifiedResult(JSONObject answer)
  {
    String text = "";
    for (StoredNotification notification : sFixture.mInjector.getInstance(NotificationStore.class).getNotifications())
    {
      if (answer.getJSONObject("response").getString("operationId").equals(notification.getOperationId()))
      {
        text += notification.getText();
      }
    }
    return text;
  }

  @Test
  public void coherencyCheckQueuesAndFindsTheStoreValid() throws Exception
  {
    // Checks the fixture's own backup path. The verdict comes back only through the operation's
    // notification.
    assertTrue(notifiedResult(sFixture.runAndWait("doCoherencyCheck", "dataPath", sFixture.mBackupPath.getPath(),
      "accountList", "[\"all\"]", "notificationMails", "[]")).contains("is a valid JalreTia Backup backup path"));
  }

  /**
   * What the fix of an export cannot mend (an account directory without account_info) is reported.
   */
  @Test
  public void coherencyCheckFixingAnExportReportsWhatItCannotFix() throws Exception
  {
    File export = Files.createTempDirectory("zxexport").toFile();
    assertTrue(sFixture.runAndWait("doExport", "dataPath", export.getPath(), "domainList", "[\"example.com\"]",
      "notificationMails", "[]").getBoolean("ok"));
    // Adds an account directory with no account_info under accounts/. The fix cannot mend it, so
    // it must be reported as an empty backup account.
    assertTrue(new File(export, "accounts/11111111-2222-3333-4444-555555555555").mkdirs());
    assertTrue(notifiedResult(sFixture.runAndWait("doCoherencyCheck", "dataPath", export.getPath(), "fixBackup", "true",
      "notificationMails", "[]")).contains("Empty backup account"));
  }

  @Test
  public void fixAppointmentsIsQueued() throws Exception
  {
    File imported = Files.createTempDirectory("zximport").toFile();
    // The result is read with optBoolean and a default of false, so an answer without ok fails and
    // prints its text.
    JSONObject answer = sFixture.runAndWait("doFixAppointments", "importPath", imported.getPath(), "sourceId", sAccount.getId());
    assertTrue(answer.toString(), answer.optBoolean("ok", false));
    // Throws, and so fails the test, unless the queued operation's id parses as a UUID.
    UUID.fromString(answer.getJSONObject("response").getString("operationId"));
  }

  @Test
  public void itemRestoreBringsBackADeletedMessage() throws Exception
  {
    Account account = sFixture.createAccount("item");
    int id = sFixture.addMessage(account, "restore me");
    sFixture.smartScan();
    sFixture.mailbox(account).delete(null, id, BackupFixture.TYPE_MESSAGE);
    // Restores the one deleted item without a second scan. The first scan's copy is enough.
    assertTrue(sFixture.runAndWait("doItemRestore", "accountName", account.getName(), "itemId", String.valueOf(id))
      .getBoolean("ok"));
    assertEquals(Arrays.asList("/Inbox: restore me"), sFixture.messages(account));
  }

  /**
   * Purge takes the items deleted before the retention window, with their blobs, and keeps the
   * rest; the old item's digest holds a character the purge list writes in its own way. The
   * stored statistics read back keep the run's total of accounts.
   */
  @Test
  public void purgeRefusesZeroDaysAndWithOneDayTakesOnlyOlderDeletions() throws Exception
  {
    // Zero days must be refused, and the error text must name the value ("days: 0").
    JSONObject refused = sFixture.run("doPurge", "purgeDays", "0");
    assertFalse(refused.getBoolean("ok"));
    assertTrue(refused.toString().contains("days: 0"));

    Account account = sFixture.createAccount("purge");
    int old;
    String digest;
    // Adds messages with unique subjects until one gets a digest containing a character other than
    // letters, digits and '='. The purge must then handle such a digest in its list.
    do
    {
      old = sFixture.addMessage(account, "deleted long ago " + System.nanoTime());
      digest = sFixture.mailbox(account).getItemById(null, old, BackupFixture.TYPE_MESSAGE).getDigest();
    }
    while (digest.matches("[A-Za-z0-9=]*"));
    int recent = sFixture.addMessage(account, "deleted now");
    int kept = sFixture.addMessage(account, "kept");
    // Scan, delete both messages, scan again. The second scan turns the two item files into .del
    // files.
    sFixture.smartScan();
    sFixture.mailbox(account).delete(null, old, BackupFixture.TYPE_MESSAGE);
    sFixture.mailbox(account).delete(null, recent, BackupFixture.TYPE_MESSAGE);
    sFixture.smartScan();
    // A deleted item lives in its item file's path with ".del" appended.
    File oldFile = new File(sFixture.itemFile(account, old).getPath() + ".del");
    // Only the last state is moved three days back. With purgeDays 1, the old deletion falls
    // outside the window while the recent one stays inside.
    setStartDates(oldFile, System.currentTimeMillis() - 3 * 86400000L, true);
    // The blob is stored under items/ in a directory named by the digest's first two characters.
    File oldBlob = new File(sFixture.mBackupPath, "items/" + digest.substring(0, 2) + "/" + digest);
    assertTrue(oldBlob.exists());

    assertTrue(sFixture.runAndWait("doPurge", "purgeDays", "1").getBoolean("ok"));
    // Purge statistics are read back after the run, and the purge must have counted at least one
    // account.
    assertTrue(sFixture.run("getBackupInfo").getJSONObject("response").getJSONObject("backupStat")
      .getJSONObject("purge").getLong("numTotalAccounts") > 0);
    assertFalse(oldFile.exists());
    assertFalse(oldBlob.exists());
    // The recent deletion and the live message must survive the purge.
    assertTrue(new File(sFixture.itemFile(account, recent).getPath() + ".del").exists());
    assertTrue(sFixture.itemFile(account, kept).exists());
  }

  @Test
  public void closingAPurgeDigestListCompletesItsFuture() throws Exception
  {
    // The list file is created at the root of the default store under a temporary name and removed
    // at the end.
    PurgeDigestList list = new PurgeDigestList(sFixture.mInjector.getInstance(LegacyBackupStoreProvider.class)
      .getDefaultStoreAccessor().getRoot(), "closed_digest_list.tmp");
    list.append("47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU=");
    // Closing flushes the appended digest and completes the returned future. isSuccess must be
    // true.
    assertTrue(list.close().isSuccess());
    list.remove();
  }

  @Test
  public void serverCustomizationsAreBackedUpAndListed() throws Exception
  {
    assertTrue(sFixture.runAndWait("doBackupServerCustomizations").getBoolean("ok"));
    // The customizations listing names its archives with a "customizations_" prefix. The standard
    // listing must include globalConfig.
    assertTrue(admin(sFixture.run("getServerConfig", "type", "customizations")).contains("customizations_"));
    assertTrue(admin(sFixture.run("getServerConfig", "type", "standard")).contains("globalConfig"));
  }

  /**
   * The domains of every server backup are listed, beside the customizations archive.
   */
  @Test
  public void availableDomainsOfAllServerBackupsAreListed() throws Exception
  {
    // A server backup is made first, so that at least one exists to list domains from.
    assertTrue(sFixture.runAndWait("doBackupServerCustomizations").getBoolean("ok"));
    JSONObject all = sFixture.run("getAvailableDomains", "dataPath", sFixture.mBackupPath.getPath(), "all", "true");
    assertTrue(all.toString(), all.getBoolean("ok") && all.getJSONArray("domains").toString().contains("example.com"));
  }

  @Test
  public void restoreBlobsDryRunQueues() throws Exception
  {
    String result = notifiedResult(sFixture.runAndWait("doRestoreBlobs", "volumeId", "1", "dryrun", "true"));
    // A dry run restores no blob. The checked count must not read "0", so at least one blob was
    // examined.
    assertTrue(result, result.contains("Total restored blob: 0") && !result.contains("Total blobs checked: 0"));
  }

  @Test
  public void cosBackupCanBeDisabledAndEnabled() throws Exception
  {
    // Disables and then re-enables the default COS, leaving it as found. Each state is checked as
    // its JSON pair in the status text.
    sFixture.run("doEnableDisableCOS", "COSName", "default", "enableCOS", "disable");
    assertTrue(admin(sFixture.run("getCOSBackupStatus")).contains("\"default\":\"Disabled\""));
    sFixture.run("doEnableDisableCOS", "COSName", "default", "enableCOS", "enable");
    assertTrue(admin(sFixture.run("getCOSBackupStatus")).contains("\"default\":\"Enabled\""));
  }
}
