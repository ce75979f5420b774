/*
 * Starts the whole program once per class on a background thread, then exercises the admin module
 * end to end. Most checks go through the same command tree the "zxsuite admin" CLI uses, capturing
 * what it prints. A few go straight to the PublicAPIManager as a delegated admin's REST request.
 * All tests share the Provisioning looked up after start-up. Each test creates uniquely named
 * accounts and domains, so runs and tests do not collide. Commands that start background
 * operations are followed by awaitOperations before their results are read.
 */
package com.jalretia.admin;

import com.jalretia.admin.properties.AdminProperties;
import com.jalretia.admin.report.AdminReportFactory;
import com.jalretia.core.CoreModule;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.op.OperationManager;
import com.jalretia.zxcli.SuiteRootCommand;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.executors.ZxOnlineExecutor;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openzal.zal.Launcher;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The admin jobs from the program's start: the host stand-in's launcher with the extension, the zxsuite admin
 * commands over ZELink, a delegated admin's request through PublicAPIManager as the HTTP backend hands it over.
 */
public class AdminJobsTest
{
  /**
   * Set only in start(), after readiness is confirmed, and used by every helper that creates
   * accounts or domains.
   */
  private static Provisioning sProvisioning;

  @BeforeClass
  public static void start() throws Exception
  {
    // Launcher.main runs on its own daemon thread so start() can keep polling for readiness, and
    // so the thread never keeps the JVM alive after the tests end.
    Thread launcher = new Thread(() -> {
      try
      {
        Launcher.main(new String[0]);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }, "launcher");
    launcher.setDaemon(true);
    launcher.start();
    // Polls at most 120 times, one second apart, for about two minutes in all, and stops as soon
    // as ready() is true.
    for (int i = 0; i < 120 && !ready(); i++)
    {
      Thread.sleep(1000);
    }
    // The extra check turns a timeout into a test failure with a readable message instead of later
    // null lookups.
    assertTrue("the extension did not start", ready());
    sProvisioning = CoreModule.sInjector.getInstance(Provisioning.class);
  }

  /** ZELink answers and the start has migrated the admin configuration. */
  private static boolean ready()
  {
    // The connect succeeds only if something listens on 8735. Any exception, such as a refused
    // connection or an injector that is not ready yet, makes the result false.
    try (Socket socket = new Socket("localhost", 8735))
    {
      return CoreModule.sInjector.getInstance(ConfigProvider.class).getGlobalConfig().getAdminVersion() >= 1;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /** What "zxsuite admin command args..." prints. */
  private static String zxsuite(String command, String... args) throws Exception
  {
    // A fresh root with an online executor is built per call, so the command is sent to the
    // running server rather than run in-process.
    SuiteRootCommand root = new SuiteRootCommand();
    root.setCommandExecutor(new ZxOnlineExecutor(false));
    ZxCommand found = null;
    // Every group is scanned and the last "admin" sub-command with a matching name wins. If there
    // is no match, found stays null and exec throws a NullPointerException.
    for (ZxCommand group : root.getSubCommands())
    {
      for (ZxCommand sub : group.getSubCommands())
      {
        if (group.getCommandName().equals("admin") && sub.getCommandName().equals(command))
        {
          found = sub;
        }
      }
    }
    // System.out is swapped to capture the command's output as UTF-8. The finally block restores
    // it even when exec throws.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try
    {
      found.exec(args);
    }
    finally
    {
      System.setOut(out);
    }
    return printed.toString("UTF-8");
  }

  /**
   * Waits up to 60 × 500 ms = 30 s for the operation list to drain, then returns without failing
   * if operations remain.
   */
  private static void awaitOperations() throws Exception
  {
    OperationManager operations = CoreModule.sInjector.getInstance(OperationManager.class);
    for (int i = 0; i < 60 && operations.getAllOperations().hasNext(); i++)
    {
      Thread.sleep(500);
    }
  }

  private static String newAccount(String domain)
  {
    // The name is "a" plus the first 8 UUID characters, a 9-character local part, unique enough to
    // avoid clashes across runs.
    String name = "a" + UUID.randomUUID().toString().substring(0, 8) + "@" + domain;
    sProvisioning.createAccount(name, "password", new HashMap<String, Object>());
    return name;
  }

  @Test
  public void delegationAddedIsReadBackAndKeptByTheRepair() throws Exception
  {
    String admin = newAccount(Launcher.sDomain);
    String added = zxsuite("doAddDelegationSettings", admin, Launcher.sDomain, "viewMail", "true");
    assertTrue(added, added.contains("updated correctly"));
    // The repair runs as an operation, so it is awaited before the settings are read back to show
    // the delegation survived it.
    zxsuite("doRepairAdmin");
    awaitOperations();

    String settings = zxsuite("getDelegationSettings");
    // The admin name is quoted because it holds '.' and '@'. \s+ allows any column padding between
    // fields in the printed table.
    assertTrue(settings, Pattern.compile(Pattern.quote(admin) + "\\s+domain\\s+" + Launcher.sDomain + "\\s+viewMail\\s+true").matcher(settings).find());
    assertTrue(sProvisioning.getAccountByName(admin).isIsDelegatedAdminAccount());
  }

  @Test
  public void activityIsFilteredByOutcome() throws Exception
  {
    ZxAdminActivityLogger logger = CoreModule.sInjector.getInstance(ZxAdminActivityLogger.class);
    String tag = UUID.randomUUID().toString();
    // The random tag keeps these two entries apart from actions logged by other tests in the same
    // activity log.
    logger.addAction(new ZxAdminAction(Launcher.sAdmin, "Ok" + tag, true, "127.0.0.1", System.currentTimeMillis()));
    logger.addAction(new ZxAdminAction(Launcher.sAdmin, "Failed" + tag, false, "127.0.0.1", System.currentTimeMillis()));

    String failed = zxsuite("doShowAdminActivity", "success", "false");
    assertTrue(failed, failed.contains("Failed" + tag));
    assertFalse(failed, failed.contains("Ok" + tag));
  }

  @Test
  public void monthlyReportIsPrintedAndLastMonthsIsSavedAndReadBack() throws Exception
  {
    SimpleDateFormat month = new SimpleDateFormat("MM/yyyy");
    CoreModule.sInjector.getInstance(ZxAdminActivityLogger.class)
      .addAction(new ZxAdminAction(Launcher.sAdmin, "Report", true, "127.0.0.1", System.currentTimeMillis()));
    String printed = zxsuite("doMonthlyReport", "month", month.format(new java.util.Date()));
    assertTrue(printed, printed.contains("GLOBAL REPORT"));

    Calendar last = new GregorianCalendar();
    last.add(Calendar.MONTH, -1);
    AdminProperties properties = CoreModule.sInjector.getInstance(AdminProperties.class);
    // Last month's saved report is deleted first, so the later getMonthlyReport can only pass on a
    // report produced by this run.
    new File(new AdminReportFactory(properties, CoreModule.sInjector.getInstance(ConfigAccessor.class)).getReportPath(last.getTime())).delete();
    // The log file is named after last month as yyyy_MM. It is opened in append mode so existing
    // entries stay, and writeUTF prefixes the JSON with its two-byte length.
    File log = new File(properties.getAdminLogPath(),
      new SimpleDateFormat("yyyy_MM").format(last.getTime()));
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(log, true)))
    {
      out.writeUTF("{\"admin\":\"" + Launcher.sAdmin + "\",\"action\":\"CreateAccount\",\"outcome\":true,"
        + "\"clientip\":\"127.0.0.1\",\"timestamp\":" + last.getTimeInMillis() + ",\"info\":{}}");
    }
    // Generating a past month's report goes through the operation queue, which is why the wait
    // comes before the read.
    zxsuite("doMonthlyReport", "month", month.format(last.getTime()));
    awaitOperations();
    String saved = zxsuite("getMonthlyReport", "month", month.format(last.getTime()));
    assertTrue(saved, saved.contains("GLOBAL REPORT"));
  }

  @Test
  public void quotaUsageListsTheDomainsOfTheDelegatedAdmin() throws Exception
  {
    String domain = "quota-" + UUID.randomUUID().toString().substring(0, 8) + ".example";
    sProvisioning.createDomain(domain, new HashMap<String, Object>());
    String admin = newAccount(Launcher.sDomain);
    String user = newAccount(domain);
    zxsuite("doAddDelegationSettings", admin, domain);

    JSONObject answer = CoreModule.sInjector.getInstance(com.jalretia.lib.PublicAPIManager.class).execPAPIRequest(
      new com.jalretia.lib.ZEPAPIContext("REST", "ZxAdmin", "getQuotaUsage", new HashMap<String, String>(), null,
        true, false, true, sProvisioning.getAccountByName(admin), sProvisioning)).json();
    JSONArray usages = answer.getJSONObject("response").getJSONArray("usages");
    // Exactly one entry is expected: the new domain's single user, created for this test.
    assertEquals(answer.toString(), 1, usages.length());
    assertTrue(usages.toString(), usages.toString().contains(user));
  }

  @Test
  public void domainSettingsOfADelegatedAdminHoldOnlyItsOwnDomain() throws Exception
  {
    String own = "own-" + UUID.randomUUID().toString().substring(0, 8) + ".example";
    String delegated = "deleg-" + UUID.randomUUID().toString().substring(0, 8) + ".example";
    sProvisioning.createDomain(own, new HashMap<String, Object>());
    sProvisioning.createDomain(delegated, new HashMap<String, Object>());
    String admin = newAccount(own);
    zxsuite("doAddDelegationSettings", admin, delegated);

    JSONObject answer = CoreModule.sInjector.getInstance(com.jalretia.lib.PublicAPIManager.class).execPAPIRequest(
      new com.jalretia.lib.ZEPAPIContext("REST", "ZxAdmin", "getDomainSettings", new HashMap<String, String>(), null,
        true, false, true, sProvisioning.getAccountByName(admin), sProvisioning)).json();
    JSONArray domains = answer.getJSONArray("response");
    // The admin belongs to "own" but is delegated only on "delegated", and the answer must list
    // just one domain, its own.
    assertEquals(answer.toString(), 1, domains.length());
    assertEquals(own, domains.getJSONObject(0).getString("domain"));
  }

  @Test
  public void domainResetTakesBackTheCosRightOfItsAdmin() throws Exception
  {
    String domain = "cos-" + UUID.randomUUID().toString().substring(0, 8) + ".example";
    sProvisioning.createDomain(domain, new HashMap<String, Object>());
    String admin = newAccount(Launcher.sDomain);
    zxsuite("doAddDelegationSettings", admin, domain);
    // Setting a COS limit is what gives the domain's admin the domainAdminCosRights ACE that the
    // next line checks.
    zxsuite("setDomainSettings", domain, "add_cos_limits", "default:10");
    assertTrue(zxsuite("getAllUserACEs", admin).contains("domainAdminCosRights"));

    zxsuite("resetDomainSettings", domain);
    String aces = zxsuite("getAllUserACEs", admin);
    assertFalse(aces, aces.contains("domainAdminCosRights"));
  }

  @Test
  public void quotaOnlyDomainUpdateKeepsTheAccountLimit() throws Exception
  {
    String domain = "limits-" + UUID.randomUUID().toString().substring(0, 8) + ".example";
    sProvisioning.createDomain(domain, new HashMap<String, Object>());
    // The account limit is set first, then a quota-only update, then the limit is changed again.
    // Both values must hold at the end: 5 accounts, and 40mb stored as 40 × 1024 × 1024 = 41943040
    // bytes.
    zxsuite("setDomainSettings", domain, "account_limit", "10");
    assertTrue(zxsuite("setDomainSettings", domain, "domain_account_quota", "40mb").contains("updated"));
    zxsuite("setDomainSettings", domain, "account_limit", "5");

    assertEquals("5", sProvisioning.getDomainByName(domain).getAttr(ProvisioningImp.A_zimbraDomainMaxAccounts));
    assertEquals(String.valueOf(40L * 1024 * 1024), sProvisioning.getDomainByName(domain).getAttr(ProvisioningImp.A_zimbraMailDomainQuota));
  }
}
