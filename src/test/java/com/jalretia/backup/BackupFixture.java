package com.jalretia.backup;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.jalretia.base.JalretiaGuiceModule;
import com.jalretia.base.ModuleProvider;
import com.jalretia.core.CoreModule;
import com.jalretia.core.oplog.OperationLogService;
import com.jalretia.core.services.Logging;
import com.jalretia.lib.CronSchedulerService;
import com.jalretia.lib.PublicAPIManager;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZEModule;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZERedologNotifier;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.switches.Service;
import com.jalretia.license.LicenseManager;
import com.jalretia.license.LicenseManagerImp;
import com.jalretia.op.OperationManager;
import com.jalretia.op.OperationManagerService;
import com.jalretia.backup.properties.BackupProperties;
import org.openzal.zal.Account;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.extension.ZalExtensionController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * ZxBackup as the entry builds and starts it: the entry's injector, the services the entry starts
 * before the modules (licence, redolog reader, operations), the module out of ModuleProvider's list
 * started in server mode and registered with the PublicAPIManager, which runs each command. The
 * backup path is a folder of the run.
 */
final class BackupFixture
{
  /**
   * Item type values in the form Mailbox.getItemList takes; messages passes TYPE_MESSAGE.
   */
  static final byte TYPE_FOLDER  = 1;
  static final byte TYPE_MESSAGE = 5;

  final Injector         mInjector;
  final BackupModule     mModule;
  final ProvisioningImp  mProvisioning;
  final File             mBackupPath;
  /**
   * Destination path in force before the fixture, written back by stop.
   */
  private final String   mOldBackupPath;

  BackupFixture() throws Exception
  {
    // The host's reload, reboot and shutdown are no-ops.
    ZalExtensionController controller = new ZalExtensionController(new ZalExtensionController.Host()
    {
      public void reload(File extensionDirectory) {}
      public void reboot() {}
      public void shutdown() {}
    }, false);
    mInjector = Guice.createInjector(
      new JalretiaGuiceModule(controller, new WeakReference<ClassLoader>(getClass().getClassLoader()))
    );
    // The static injectors are set before any service starts, so code reaching the injector
    // through these fields sees this one.
    CoreModule.sInjector = mInjector;
    LicenseManagerImp.sInjector = mInjector;
    BackupModule.sInjector = mInjector;

    mProvisioning = mInjector.getInstance(ProvisioningImp.class);
    // The domain is created only when missing, so a later fixture over the same store reuses it.
    if (mProvisioning.getDomainByName("example.com") == null)
    {
      mProvisioning.createDomain("example.com", new HashMap<String, Object>());
    }

    start(Logging.class);
    start(CronSchedulerService.class);
    start(ZERedologNotifier.class);
    start(OperationLogService.class);
    start(OperationManagerService.class);
    start(LicenseManager.class);

    BackupModule backupModule = null;
    // If the list held several BackupModule instances, the last one would be kept; if it holds
    // none, setup fails.
    for (ZEModule module : mInjector.getInstance(ModuleProvider.class).getModules())
    {
      if (module instanceof BackupModule)
      {
        backupModule = (BackupModule) module;
      }
    }
    if (backupModule == null)
    {
      throw new IllegalStateException("BackupModule is not in ModuleProvider's list");
    }
    mModule = backupModule;
    // run hands every command to PublicAPIManager, so the module must be added here before the
    // first run.
    mInjector.getInstance(PublicAPIManager.class).addPublicAPI(mModule);

    BackupProperties properties = mInjector.getInstance(BackupProperties.class);
    mOldBackupPath = properties.getBackupPath();
    mBackupPath = Files.createTempDirectory("zxbackup").toFile();
    properties.get(BackupProperties.KEY_DESTINATION_PATH).set(mBackupPath.getAbsolutePath());
    // Server mode is started last, once the destination property already holds the temporary
    // folder.
    mModule.startServerMode();
  }

  private void start(Class<? extends Service> serviceClass) throws Exception
  {
    mInjector.getInstance(serviceClass).start();
  }

  void stop() throws Exception
  {
    // The module stops before the old destination is written back and flushed, and the redolog
    // reader stops last.
    mModule.stop();
    mInjector.getInstance(BackupProperties.class).get(BackupProperties.KEY_DESTINATION_PATH).set(mOldBackupPath);
    ZEConfig.flush();
    mInjector.getInstance(ZERedologNotifier.class).stop();
  }

  /**
   * Runs one command the way ZxLink and SOAP hand it over: parameters as text, from the admin.
   */
  JSONObject run(String action, String... keysAndValues) throws Exception
  {
    Map<String, String> parameters = new HashMap<String, String>();
    // Arguments come in key, value pairs: run("x", "a", "1", "b", "2") gives {a=1, b=2}. A
    // repeated key keeps its last value, and an odd count fails on the last key.
    for (int i = 0; i < keysAndValues.length; i += 2)
    {
      parameters.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    // The admin account is looked up on every call and created only on the first, so all commands
    // of a run share it.
    ZEPAPIContext context = new ZEPAPIContext("test", "ZxBackup", action, parameters, null, true, true, false,
      mProvisioning.getAccountByName("admin@example.com") == null
        ? mProvisioning.createAccount("admin@example.com", "password", new HashMap<String, Object>())
        : mProvisioning.getAccountByName("admin@example.com"),
      mProvisioning);
    return mInjector.getInstance(PublicAPIManager.class).execPAPIRequest(context).json();
  }

  /**
   * Runs a command that queues an operation and waits until no operation is left.
   */
  JSONObject runAndWait(String action, String... keysAndValues) throws Exception
  {
    JSONObject answer = run(action, keysAndValues);
    waitForOperations();
    return answer;
  }

  /**
   * doSmartScan as zxsuite sends it (canBeFirstScan true), waited for.
   */
  JSONObject smartScan() throws Exception
  {
    return runAndWait("doSmartScan", "canBeFirstScan", "true", "notificationMails", "[]");
  }

  void waitForOperations() throws Exception
  {
    OperationManager operationManager = mInjector.getInstance(OperationManager.class);
    // The first pause leaves time for the command's operation to be queued. Then up to 600 polls
    // of 100 ms, about a minute, wait for the queue to empty. The method returns without error
    // even if operations remain.
    Thread.sleep(200);
    for (int i = 0; i < 600 && operationManager.getAllOperations().hasNext(); i++)
    {
      Thread.sleep(100);
    }
  }

  Account createAccount(String prefix)
  {
    // A random UUID in the name keeps accounts of different tests and runs apart, for example
    // "src-<uuid>@example.com" for the prefix "src".
    return mProvisioning.createAccount(prefix + "-" + UUID.randomUUID() + "@example.com", "password",
      new HashMap<String, Object>());
  }

  Mailbox mailbox(Account account)
  {
    return mInjector.getInstance(MailboxManager.class).getMailboxByAccount(account);
  }

  int addMessage(Account account, String subject) throws Exception
  {
    // A minimal MIME message with CRLF line ends, whose body repeats the subject.
    byte[] mime = ("From: sender@example.org\r\nTo: " + account.getName() + "\r\nSubject: " + subject
      + "\r\nContent-Type: text/plain\r\n\r\nBody of " + subject + "\r\n").getBytes(StandardCharsets.UTF_8);
    // Returns the new message's id, the value itemFile expects.
    return mailbox(account).addMessage(null, new ByteArrayInputStream(mime), mime.length, null, 2, false, 0,
      (Collection<String>) null, 0, account.getName(), null).getId();
  }

  /**
   * "folder path: subject" of each message of the account, sorted.
   */
  List<String> messages(Account account)
  {
    Mailbox mailbox = mailbox(account);
    List<String> messages = new ArrayList<String>();
    for (Item item : mailbox.getItemList(TYPE_MESSAGE, null))
    {
      messages.add(mailbox.getFolderById(null, item.getFolderId()).getPath() + ": " + item.getSubject());
    }
    // Sorted, so lists taken from two accounts or at two points in time compare regardless of item
    // order.
    java.util.Collections.sort(messages);
    return messages;
  }

  File accountDir(Account account)
  {
    // An account's backup data sits in the backup path under accounts/ followed by the account id.
    return new File(mBackupPath, "accounts/" + account.getId());
  }

  File itemFile(Account account, int id)
  {
    String text = String.valueOf(id);
    // The bucket is the id's last two digits, with a one-digit id padded by 0: id 7 goes to
    // items/07/7, and id 1234 to items/34/1234.
    String bucket = text.length() == 1 ? "0" + text : text.substring(text.length() - 2);
    return new File(accountDir(account), "items/" + bucket + "/" + id);
  }
}
