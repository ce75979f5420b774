/*
 * Builds one Guice injector from the main module for the whole class. Setup seeds a domain and two
 * accounts, starts the licence manager under its trial, and registers the public APIs of the core,
 * config, update and admin modules. Most tests send a request through run, which turns name/value
 * pairs into the text parameters of a request context. Other tests work on a service directly: the
 * notification store, the operation log, the hazelcast-backed config store and its file, the entry
 * serializer, and the operation running manager. Tests that change a setting put it back where
 * they can, and leave() stops the config module and the licence manager.
 */
package com.jalretia.core;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.hazelcast.internal.serialization.SerializationService;
import com.hazelcast.internal.serialization.impl.DefaultSerializationServiceBuilder;
import com.hazelcast.nio.serialization.Data;
import com.jalretia.admin.AdminModule;
import com.jalretia.base.JalretiaGuiceModule;
import com.jalretia.base.ModuleProvider;
import com.jalretia.config.ConfigModule;
import com.jalretia.lib.Notification;
import com.jalretia.core.oplog.LogOperationInfo;
import com.jalretia.core.oplog.OperationLog;
import com.jalretia.core.oplog.OperationLogService;
import com.jalretia.core.oplog.OperationLogWriter;
import com.jalretia.lib.PublicAPIManager;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.hazelcast.HazelcastConfig;
import com.jalretia.lib.hazelcast.HazelcastEntry;
import com.jalretia.lib.hazelcast.HazelcastEntrySerializer;
import com.jalretia.lib.hazelcast.HazelcastStore;
import com.jalretia.lib.hazelcast.HazelcastStoreFactory;
import com.jalretia.lib.hazelcast.HazelcastStoresProviderImpl;
import com.jalretia.lib.provisioning.DomainCOSMaxAccounts;
import com.jalretia.lib.ZEModule;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.vfs.s3.S3FS;
import com.jalretia.license.LicenseManager;
import com.jalretia.license.LicenseManagerImp;
import com.jalretia.notification.NotificationGroup;
import com.jalretia.notification.NotificationStore;
import com.jalretia.op.ModuleName;
import com.jalretia.op.Operation;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;
import com.jalretia.op.OperationId;
import com.jalretia.op.OperationInfo;
import com.jalretia.op.policies.OperationRunningManager;
import com.jalretia.s3.S3BucketConfiguration;
import com.jalretia.update.UpdateModule;
import com.jalretia.zxcli.executors.ZxOfflineExecutor;
import com.jalretia.utils.FSProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openzal.zal.ACE;
import org.openzal.zal.Account;
import org.openzal.zal.GrantedBy;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Targetby;
import org.openzal.zal.extension.ZalExtensionController;
import org.openzal.zal.provisioning.TargetType;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The core, config and update jobs as the entry joins them: the injector from the real module, the
 * licence manager started under the trial it grants, requests through PublicAPIManager with their
 * parameters as text, as ZELinkHandler and the HTTP backend hand them over.
 */
public class CoreJobsTest
{
  /**
   * Shared by every test. Set in join() and also copied into static fields of other classes there.
   */
  private static Injector         sInjector;
  private static PublicAPIManager sPapi;
  private static ConfigModule     sConfigModule;

  @BeforeClass
  public static void join() throws Exception
  {
    // A host whose reload, reboot and shutdown do nothing, which is enough for the injector to be
    // built outside a running server.
    ZalExtensionController controller = new ZalExtensionController(new ZalExtensionController.Host()
    {
      public void reload(File extensionDirectory) {}
      public void reboot() {}
      public void shutdown() {}
    }, false);
    sInjector = Guice.createInjector(
      new JalretiaGuiceModule(controller, new WeakReference<ClassLoader>(CoreJobsTest.class.getClassLoader()))
    );
    // These static injector fields are set before the licence manager is started below, so code
    // that reads them gets this injector.
    CoreModule.sInjector = sInjector;
    LicenseManagerImp.sInjector = sInjector;

    ProvisioningImp provisioning = sInjector.getInstance(ProvisioningImp.class);
    // The domain and accounts are created only when missing, so the setup also works on a server
    // that kept them from an earlier run.
    if (provisioning.getDomainByName("example.com") == null)
    {
      provisioning.createDomain("example.com", new HashMap<String, Object>());
    }
    for (String name : new String[]{"admin@example.com", "user@example.com"})
    {
      Account account = provisioning.getAccountByName(name);
      if (account == null)
      {
        Map<String, Object> attrs = new HashMap<String, Object>();
        // A name-based UUID (MD5, version 3) from the address gives each account the same id on
        // every run.
        attrs.put(ProvisioningImp.A_zimbraId, UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString());
        if (name.startsWith("admin"))
        {
          attrs.put(ProvisioningImp.A_zimbraIsAdminAccount, "TRUE");
        }
        account = provisioning.createAccount(name, "password", attrs);
      }
      // Each account's mailbox is requested here, before any test asks for folder counts or stats.
      sInjector.getInstance(MailboxManager.class).getMailboxByAccount(account);
    }

    sInjector.getInstance(LicenseManager.class).start();
    sPapi = sInjector.getInstance(PublicAPIManager.class);
    for (ZEModule module : sInjector.getInstance(ModuleProvider.class).getModules())
    {
      if (module instanceof CoreModule || module instanceof ConfigModule || module instanceof UpdateModule
        || module instanceof AdminModule)
      {
        // Only these four modules answer requests. The tests expect a request to any other module
        // to be refused.
        sPapi.addPublicAPI(module);
      }
      if (module instanceof ConfigModule)
      {
        sConfigModule = (ConfigModule) module;
        // Kept so leave() can stop it. It is started in server mode once, here.
        sConfigModule.startServerMode();
      }
    }
  }

  @AfterClass
  public static void leave() throws Exception
  {
    sConfigModule.stop();
    sInjector.getInstance(LicenseManager.class).stop();
  }

  static JSONObject run(String module, String action, byte[] content, String... parameters) throws Exception
  {
    Map<String, String> map = new HashMap<String, String>();
    for (int i = 0; i < parameters.length; i += 2)
    {
      map.put(parameters[i], parameters[i + 1]);
    }
    ZEPAPIContext context = new ZEPAPIContext("test", module, action, map, content, true, true, false, null,
      sInjector.getInstance(Provisioning.class));
    return sPapi.execPAPIRequest(context).json();
  }

  @Test
  public void trialLastsThirtyDaysAndLicensesEveryModule() throws Exception
  {
    JSONObject info = run("ZxCore", "getLicenseInfo", null).getJSONObject("response");
    assertEquals("Trial", info.getString("type"));
    assertFalse(info.getBoolean("expired"));
    // 30 days is 2,592,000,000 ms between the end and start dates.
    assertEquals(TimeUnit.DAYS.toMillis(30), info.getLong("dateEnd") - info.getLong("dateStart"));
    assertTrue(info.getJSONObject("modules").getJSONObject("ZxBackup").getBoolean("licensed"));

    JSONObject trial = run("ZxCore", "getTrialInfo", null).getJSONObject("response");
    assertEquals(info.getLong("dateEnd"), trial.getLong("expirationDate"));
  }

  @Test
  public void unsignedLicenseIsRefused() throws Exception
  {
    // A first line standing where the signature goes, followed by licence JSON. It must fail
    // signature checking.
    byte[] unsigned = "00ff00ff\n{\"datestart\":1,\"dateend\":2,\"modules\":{}}".getBytes(StandardCharsets.ISO_8859_1);
    JSONObject answer = run("ZxCore", "doUploadLicense", unsigned);
    assertFalse(answer.getBoolean("ok"));
    assertTrue(answer.toString(), answer.getJSONObject("exception").getString("message").contains("Invalid license (cause: Signature)"));
    // After the refused upload the running licence is still the trial.
    assertEquals("Trial", run("ZxCore", "getLicenseInfo", null).getJSONObject("response").getString("type"));
  }

  @Test
  public void notificationsAndOperationsAreListed() throws Exception
  {
    // A notification with no operation id. It must show up in the list with its subject.
    sInjector.getInstance(NotificationStore.class).storeNotification(new Notification()
    {
      public String notificationOpId() { return null; }
      public String notificationText() { return "text"; }
      public String notificationSubject() { return "stored subject"; }
      public NotificationGroup notificationGroup() { return NotificationGroup.CORE; }
      public SeverityLevel notificationLevel() { return SeverityLevel.INFORMATION; }
      public Set<String> additionalNotificationEmails() { return null; }
    });
    assertTrue(run("ZxCore", "getAllNotifications", null).toString().contains("\"subject\":\"stored subject\""));
    // No operation is running in this injector, so the list is empty.
    assertEquals(0, run("ZxCore", "getAllOperations", null).getJSONObject("response").getJSONArray("operationList").length());
  }

  @Test
  public void malformedStoredNotificationsLeaveAWorkingStore() throws Exception
  {
    // Puts malformed JSON into the stored notifications, then builds a fresh injector so its store
    // loads from that value.
    ZEConfig.set("ZENotificationStore/store", "[[\"subject\":\"damaged\"}]");
    NotificationStore store = Guice.createInjector(new JalretiaGuiceModule(
      new ZalExtensionController(null, false), new WeakReference<ClassLoader>(CoreJobsTest.class.getClassLoader())
    )).getInstance(NotificationStore.class);
    store.storeNotification(new Notification()
    {
      public String notificationOpId() { return null; }
      public String notificationText() { return "text"; }
      public String notificationSubject() { return "after damage"; }
      public NotificationGroup notificationGroup() { return NotificationGroup.CORE; }
      public SeverityLevel notificationLevel() { return SeverityLevel.INFORMATION; }
      public Set<String> additionalNotificationEmails() { return null; }
    });
    // The store must still accept and list a new notification, first in order, after failing to
    // parse what was stored.
    assertEquals("after damage", store.getNotifications().get(0).getSubject());
  }

  @Test
  public void operationLogIsReadBack() throws Exception
  {
    // The log's directory must exist before the service starts writing.
    OperationLog.OPLOG_FILE.getParentFile().mkdirs();
    sInjector.getInstance(OperationLogService.class).start();
    OperationId id = new OperationId();
    LogOperationInfo info = new LogOperationInfo(id, "ZxBackup", "doExport", "Export", "admin@example.com",
      new HashMap<String, String>(), System.currentTimeMillis(), LogOperationInfo.EventType.Started);
    OperationLogWriter writer = sInjector.getInstance(OperationLogWriter.class);
    writer.writeOperationStarted(info);
    writer.writeOperationFinished(info);
    String log = run("ZxCore", "getOperationLog", null).getJSONObject("response").getJSONArray("operationList").toString();
    // Its started and finished lines.
    assertEquals(log, 2, log.split(id.toString(), -1).length - 1);
  }

  @Test
  public void operationLogIsReadPastALineCutShort() throws Exception
  {
    OperationLog.OPLOG_FILE.getParentFile().mkdirs();
    // Appends a line cut off mid-value, with CRLF, as a write stopped part way would leave. The
    // reader must skip it and still return the lines written after it.
    java.nio.file.Files.write(OperationLog.OPLOG_FILE.toPath(), "{\"info\":{\"id\":\"\r\n".getBytes(StandardCharsets.UTF_8),
      java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
    OperationId id = new OperationId();
    LogOperationInfo info = new LogOperationInfo(id, "ZxBackup", "doExport", "Export", "admin@example.com",
      new HashMap<String, String>(), System.currentTimeMillis(), LogOperationInfo.EventType.Started);
    OperationLogWriter writer = sInjector.getInstance(OperationLogWriter.class);
    writer.writeOperationStarted(info);
    writer.writeOperationFinished(info);
    String log = run("ZxCore", "getOperationLog", null).getJSONObject("response").getJSONArray("operationList").toString();
    assertTrue(log, log.contains(id.toString()));
  }

  @Test
  public void configStoreEntriesSurviveARestart() throws Exception
  {
    HazelcastStoreFactory factory = sInjector.getInstance(HazelcastStoreFactory.class);
    FSProvider fsProvider = sInjector.getInstance(FSProvider.class);
    // A unique map name and key keep this store's file apart from other tests and runs.
    String map = "test" + UUID.randomUUID();
    String domain = "domain/" + UUID.randomUUID() + "/domainCOSMaxAccounts";
    DomainCOSMaxAccounts limits = new DomainCOSMaxAccounts();
    limits.getContainer().putLong("cos", 30L);
    HazelcastStore store = new HazelcastStoresProviderImpl(factory, fsProvider).getStore(map);
    // Three value types with times 1 to 3: a Boolean, a DomainCOSMaxAccounts and a Set holding one
    // S3BucketConfiguration. Each must be read back after a restart.
    store.store("delegated/admin-domain/canViewMail", new HazelcastEntry(true, 1L));
    store.store(domain, new HazelcastEntry(limits, 2L));
    S3BucketConfiguration bucket = new S3BucketConfiguration(null, "key", "secret", "jalretia", "", S3FS.Protocol.HTTP, null, "localhost:4569");
    store.store("global//s3BucketConfigurations", new HazelcastEntry(Collections.singleton(bucket), 3L));

    // Each start rewrites the file as one snapshot, which the next start reads.
    new HazelcastStoresProviderImpl(factory, fsProvider).getStore(map);
    // A third provider reads the map again after the second one rewrote it, so the values have to
    // survive two restarts.
    store = new HazelcastStoresProviderImpl(factory, fsProvider).getStore(map);
    assertEquals(true, store.get("delegated/admin-domain/canViewMail", false).getValue());
    assertEquals(Long.valueOf(30), ((DomainCOSMaxAccounts) store.get(domain, false).getValue()).getMaxAccountPerCos("cos"));
    Set<?> buckets = (Set<?>) store.get("global//s3BucketConfigurations", false).getValue();
    // The bucket is compared by its uuid, because the set holds a copy read from the file.
    assertEquals(bucket.getUuid(), ((S3BucketConfiguration) buckets.iterator().next()).getUuid());
  }

  @Test
  public void configStoreReadsEveryLineButABrokenOneAndKeepsItsText() throws Exception
  {
    HazelcastStoreFactory factory = sInjector.getInstance(HazelcastStoreFactory.class);
    FSProvider fsProvider = sInjector.getInstance(FSProvider.class);
    String map = "test" + UUID.randomUUID();
    HazelcastStore store = new HazelcastStoresProviderImpl(factory, fsProvider).getStore(map);
    store.store("domain/a/description", new HazelcastEntry("Société Générale", 1L));
    store.store("domain/b/description", new HazelcastEntry("plain", 2L));
    // The map's file lives under the fixed hazelcast config directory, one JSON entry per line.
    java.nio.file.Path file = new File("/opt/zimbra/conf/jalretia/hazelcast/" + map + ".json").toPath();
    java.util.List<String> lines = java.nio.file.Files.readAllLines(file, StandardCharsets.UTF_8);
    // Inserts an unreadable line as the second line, between entries, so both neighbours must
    // still load.
    lines.add(1, "{\"broken");
    java.nio.file.Files.write(file, lines, StandardCharsets.UTF_8);

    store = new HazelcastStoresProviderImpl(factory, fsProvider).getStore(map);
    // Non-ASCII text must come back unchanged through the UTF-8 file.
    assertEquals("Société Générale", store.get("domain/a/description", false).getValue());
    assertEquals("plain", store.get("domain/b/description", false).getValue());
  }

  @Test
  public void coreServiceStopsAndStarts() throws Exception
  {
    // The service is stopped and then started again, so the test leaves it running. getServices is
    // checked after each step.
    assertEquals("service stopped", run("ZxCore", "doStopService", null, "service_name", "error-report")
      .getJSONObject("response").getString("message"));
    JSONObject services = run("ZxCore", "getServices", null).getJSONObject("response").getJSONObject("services");
    assertFalse(services.getJSONObject("error-report").getBoolean("running"));
    assertEquals("service started", run("ZxCore", "doStartService", null, "service_name", "error-report")
      .getJSONObject("response").getString("message"));
    services = run("ZxCore", "getServices", null).getJSONObject("response").getJSONObject("services");
    assertTrue(services.getJSONObject("error-report").getBoolean("running"));
  }

  @Test
  public void everyScriptOfAFolderRuns() throws Exception
  {
    File folder = java.nio.file.Files.createTempDirectory("scripts").toFile();
    for (String name : new String[]{"a", "b"})
    {
      // Each script writes "ran" to its own .out file. Both files must exist after the folder's
      // path is passed as scriptFile.
      java.nio.file.Files.write(new File(folder, name + ".py").toPath(),
        ("open(r'" + new File(folder, name + ".out") + "', 'w').write('ran')\n").getBytes(StandardCharsets.UTF_8));
    }
    assertTrue(run("ZxCore", "doExecuteScript", null, "scriptFile", folder.getPath()).getBoolean("ok"));
    assertTrue(new File(folder, "a.out").exists() && new File(folder, "b.out").exists());
  }

  @Test
  public void accountStatsOfTheUser() throws Exception
  {
    JSONObject stats = run("ZxCore", "getAccountStats", null, "account", "user@example.com").getJSONObject("response");
    assertTrue(stats.toString(), stats.getInt("folderCount") > 0);
  }

  @Test
  public void modulePropertySetAndReadBack() throws Exception
  {
    // Reads the current level first, so the finally block can restore it even when an assertion
    // fails.
    String before = run("ZxCore", "getPublicProperties", null, "properties", "[\"ZxCore_LogLevel\"]")
      .getJSONObject("response").getJSONObject("properties").getString("ZxCore_LogLevel");
    try
    {
      assertTrue(run("ZxCore", "setPublicProperties", null, "properties", "{\"ZxCore_LogLevel\":\"0\"}").getBoolean("ok"));
      assertEquals("0", run("ZxCore", "getPublicProperties", null, "properties", "[\"ZxCore_LogLevel\"]")
        .getJSONObject("response").getJSONObject("properties").getString("ZxCore_LogLevel"));
    }
    finally
    {
      run("ZxCore", "setPublicProperties", null, "properties", "{\"ZxCore_LogLevel\":\"" + before + "\"}");
    }
  }

  @Test
  public void accountAttributeSetGetAndConfigStatus() throws Exception
  {
    // The parameter pairs shared by the set, get and empty commands on the same account attribute.
    String[] target = {"objectName", "user@example.com", "attribute", "debranded"};
    assertTrue(run("ZxConfig", "account", null, "command", "set", target[0], target[1], target[2], target[3], "value", "true").getBoolean("ok"));
    JSONObject value = run("ZxConfig", "account", null, "command", "get", target[0], target[1], target[2], target[3])
      .getJSONObject("response").getJSONArray("values").getJSONObject(0);
    assertEquals("true", value.getString("value"));
    // Empties the attribute again, so the account is left without the value that was set.
    run("ZxConfig", "account", null, "command", "empty", target[0], target[1], target[2], target[3]);
    assertTrue(run("ZxConfig", "status", null).getJSONObject("response").getBoolean("isRunning"));
  }

  @Test
  public void updateInfoAnswers() throws Exception
  {
    assertEquals("2.4.13", run("ZxUpdate", "info", null).getJSONObject("response").getString("running version"));
  }

  @Test
  public void requestsAreRoutedByModuleAndAction() throws Exception
  {
    // Three routing cases: an unknown module raises an exception, an unknown action gives an error
    // code, and ZxConfig answers its own getServices.
    assertTrue(run("ZxNone", "getVersion", null).getJSONObject("exception").getString("message").contains("Module not found"));
    assertEquals("UNABLE_TO_FIND_HANDLER", run("ZxCore", "noSuchAction", null).getJSONObject("error").getString("code"));
    assertTrue(run("ZxConfig", "getServices", null).getJSONObject("response").getJSONObject("services").has("hazelcast"));
  }

  @Test
  public void failedRequestOfAParallelBatchIsNotOk() throws Exception
  {
    // A batch of one request for an account that does not exist. Its own answer must carry ok
    // false.
    JSONObject answers = run("ZxCore", "parallelRequest", null, "requests",
      "[{\"id\":\"1\",\"module\":\"ZxCore\",\"action\":\"getAccountStats\",\"account\":\"nosuch@example.com\"}]");
    JSONObject answer = answers.getJSONObject("response").getJSONArray("responses").getJSONObject(0);
    assertFalse(answer.toString(), answer.getBoolean("ok"));
  }

  @Test
  public void handlerNeedingItsModuleIsRefusedWhileTheModuleIsOff() throws Exception
  {
    // The admin module is off, so a handler that needs it is refused with MODULE_DISABLED, while
    // its getServices still answers ok.
    assertEquals("MODULE_DISABLED",
      run("ZxAdmin", "doEditDelegationSettings", null, "account", "user@example.com").getJSONObject("error").getString("code"));
    assertTrue(run("ZxAdmin", "getServices", null).getBoolean("ok"));
  }

  @Test
  public void grantOfADeletedAccountIsRevokedFromTheList() throws Exception
  {
    ProvisioningImp provisioning = sInjector.getInstance(ProvisioningImp.class);
    // The distribution list first gets a grant to an account that is then deleted. Adding a grant
    // for the user must leave one ACE, so the deleted account's grant is gone.
    String list = provisioning.createDistributionList("grants@example.com", new HashMap<String, Object>()).getId();
    Account ghost = provisioning.createAccount("ghost@example.com", "password", new HashMap<String, Object>());
    provisioning.grantRight("dl", Targetby.id, list, "usr", GrantedBy.name, "ghost@example.com", "sendAsDistList");
    provisioning.deleteAccount(ghost);
    assertTrue(run("ZxCore", "doAddAllowAddressForDistributionList", null, "targetID", list,
      "granteeEmail", "user@example.com", "granteeType", "usr", "right", "sendAsDistList").getBoolean("ok"));
    Set<ACE> aces = provisioning.getGrants(TargetType.dl, Targetby.id, list, false).getACEs();
    assertEquals(aces.toString(), 1, aces.size());
  }

  @Test
  public void offlineRequestThatFailsIsNotOk() throws Exception
  {
    // The offline executor takes the request as a single JSON object. A request for a missing
    // account must come back with ok false.
    JSONObject answer = sInjector.getInstance(ZxOfflineExecutor.class).doRequest(
      new JSONObject().put("module", "ZxCore").put("action", "getAccountStats").put("account", "nosuch@example.com"), "localhost");
    assertFalse(answer.toString(), answer.getBoolean("ok"));
  }

  @Test
  public void aThirdBackupOperationWaitsWhileTwoRun() throws Exception
  {
    List<Operation> running = new ArrayList<Operation>();
    // Each proxy answers every call with its own export OperationInfo. Two such proxies stand in
    // for two running exports.
    for (int i = 0; i < 2; i++)
    {
      final OperationInfo info = exportInfo();
      running.add((Operation) Proxy.newProxyInstance(Operation.class.getClassLoader(), new Class[]{Operation.class},
        (proxy, method, args) -> info));
    }
    // With one export running a third may start, and with two running it may not.
    assertTrue(new OperationRunningManager().canOperationStart(running.subList(0, 1), exportInfo()));
    assertFalse(new OperationRunningManager().canOperationStart(running, exportInfo()));
  }

  private static OperationInfo exportInfo()
  {
    // An export in the EXPORT group of the backup module. The boolean flags are passed as they
    // stand.
    return new OperationInfo(new OperationId(), "doExport", "Export", ModuleName.BACKUP, true, true,
      Collections.<String>emptySet(), "test", "admin@example.com", new OperationGroupSet(OperationGroup.EXPORT), false, false);
  }

  @Test
  public void configStoreDeleteThatCannotBeWrittenLeavesTheEntry() throws Exception
  {
    HazelcastStoreFactory factory = sInjector.getInstance(HazelcastStoreFactory.class);
    FSProvider fsProvider = sInjector.getInstance(FSProvider.class);
    String map = "test" + UUID.randomUUID();
    HazelcastStore store = new HazelcastStoresProviderImpl(factory, fsProvider).getStore(map);
    store.store("domain/a/description", new HazelcastEntry("kept", 1L));
    // A directory where the writer stages its copy makes every append fail.
    File staging = new File("/opt/zimbra/conf/jalretia/hazelcast/" + map + ".json.tmp");
    assertTrue(staging.mkdir());
    try
    {
      try
      {
        store.delete("domain/a/description");
      }
      catch (Exception failedAppend)
      {
        // The writer's failure reaches the caller.
      }
      // Whether or not the exception reaches the caller, the entry must still be readable after
      // the failed delete.
      assertEquals("kept", store.get("domain/a/description", false).getValue());
    }
    finally
    {
      // Removes the directory, so the map's later writes and other runs are not blocked.
      staging.delete();
    }
  }

  @Test
  public void hazelcastEntryCrossesTheClusterThroughItsSerializer() throws Exception
  {
    // The serialization service is built from the application's own Hazelcast config, so the
    // custom entry serializer is registered.
    com.hazelcast.config.Config config = sInjector.getInstance(HazelcastConfig.class).makeConfig();
    SerializationService serialization = new DefaultSerializationServiceBuilder()
      .setConfig(config.getSerializationConfig()).setClassLoader(config.getClassLoader()).build();
    DomainCOSMaxAccounts limits = new DomainCOSMaxAccounts();
    limits.getContainer().putLong("cos", 30L);
    // The third argument marks the entry as deleted. isDeleted must read back true.
    HazelcastEntry entry = new HazelcastEntry(limits, 2L, true);
    Data data = serialization.toData(entry);
    // The data's type id must equal the serializer's, which shows that this serializer, not a
    // default one, encoded the entry.
    assertEquals(new HazelcastEntrySerializer().getTypeId(), data.getType());
    HazelcastEntry read = serialization.toObject(data);
    assertEquals(2L, read.getTime());
    assertTrue(read.isDeleted());
    assertEquals(Long.valueOf(30), ((DomainCOSMaxAccounts) read.getValue()).getMaxAccountPerCos("cos"));
  }
}
