/*
 * Builds the Guice injector the extension runs on and points the static injectors at it. Starts
 * logging, the operation log, the operation manager and the licence service. Takes
 * PowerstoreModule from ModuleProvider's list, registers it with PublicAPIManager and starts it in
 * server mode. Commands then go through run as text parameters, and waitForOperations polls until
 * the operation manager is empty. The fixture owns one new account, where addMessage stores mail
 * and blobFile finds its files on disk.
 */
package com.jalretia.powerstore;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.jalretia.base.JalretiaGuiceModule;
import com.jalretia.base.ModuleProvider;
import com.jalretia.core.CoreModule;
import com.jalretia.core.oplog.OperationLogService;
import com.jalretia.core.services.Logging;
import com.jalretia.lib.PublicAPIManager;
import com.jalretia.lib.ZEModule;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.license.LicenseManager;
import com.jalretia.license.LicenseManagerImp;
import com.jalretia.op.OperationManager;
import com.jalretia.op.OperationManagerService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.VolumeManager;
import org.openzal.zal.extension.ZalExtensionController;

/**
 * ZxPowerstore as the entry builds and starts it: the entry's injector, the log writers, the licence and
 * operation services, the module out of ModuleProvider's list started in server mode and registered with the
 * PublicAPIManager, which runs each command. Mail goes to a new account of the run.
 */
final class PowerstoreFixture
{
  final Injector         mInjector;
  final PowerstoreModule mModule;
  final ProvisioningImp  mProvisioning;
  final VolumeManager    mVolumeManager;
  final Account          mAccount;

  PowerstoreFixture() throws Exception
  {
    // A host whose reload, reboot and shutdown do nothing, so no request the extension makes of
    // its host has any effect during a run.
    ZalExtensionController controller = new ZalExtensionController(new ZalExtensionController.Host()
    {
      public void reload(File extensionDirectory) {}
      public void reboot() {}
      public void shutdown() {}
    }, false);
    mInjector = Guice.createInjector(
      new JalretiaGuiceModule(controller, new WeakReference<ClassLoader>(getClass().getClassLoader()))
    );
    // Set before any service starts, so code that reaches CoreModule.sInjector or
    // LicenseManagerImp.sInjector gets this same injector.
    CoreModule.sInjector = mInjector;
    LicenseManagerImp.sInjector = mInjector;

    mProvisioning = mInjector.getInstance(ProvisioningImp.class);
    // The domain is created only when missing, so a second fixture in the same JVM reuses it
    // instead of failing on a duplicate.
    if (mProvisioning.getDomainByName("example.com") == null)
    {
      mProvisioning.createDomain("example.com", new HashMap<String, Object>());
    }
    mInjector.getInstance(Logging.class).start();
    mInjector.getInstance(OperationLogService.class).start();
    mInjector.getInstance(OperationManagerService.class).start();
    mInjector.getInstance(LicenseManager.class).start();

    PowerstoreModule powerstoreModule = null;
    // Keeps the last PowerstoreModule found in the list; the fixture needs at least one to be
    // there.
    for (ZEModule module : mInjector.getInstance(ModuleProvider.class).getModules())
    {
      if (module instanceof PowerstoreModule)
      {
        powerstoreModule = (PowerstoreModule) module;
      }
    }
    mModule = powerstoreModule;
    // Registered before starting, so PublicAPIManager can route commands to the module once it
    // runs.
    mInjector.getInstance(PublicAPIManager.class).addPublicAPI(mModule);
    mModule.startServerMode();
    // Lets operations in progress after the start finish before the test account is made.
    waitForOperations();

    mVolumeManager = mInjector.getInstance(VolumeManager.class);
    // A random name gives each fixture a new, empty account, so items and blob files found later
    // belong to this run only.
    mAccount = mProvisioning.createAccount("powerstore-" + UUID.randomUUID() + "@example.com", "password",
      new HashMap<String, Object>());
  }

  void stop() throws Exception
  {
    mModule.stop();
  }

  /**
   * Runs one command the way ZxLink hands it over: parameters as text, from the admin.
   */
  JSONObject run(String action, String... keysAndValues) throws Exception
  {
    // Arguments are read as key, value pairs, so run("doDeleteVolume", "volumeName", "x") sends
    // {volumeName=x}; an odd count overruns the array on the last key.
    Map<String, String> parameters = new HashMap<String, String>();
    for (int i = 0; i < keysAndValues.length; i += 2)
    {
      parameters.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    ZEPAPIContext context = new ZEPAPIContext("test", PowerstoreModule.MODULE_NAME, action, parameters, null,
      true, true, false, null, mProvisioning);
    return mInjector.getInstance(PublicAPIManager.class).execPAPIRequest(context).json();
  }

  JSONObject runAndWait(String action, String... keysAndValues) throws Exception
  {
    JSONObject answer = run(action, keysAndValues);
    waitForOperations();
    return answer;
  }

  void waitForOperations() throws Exception
  {
    OperationManager operationManager = mInjector.getInstance(OperationManager.class);
    // The first 200 ms give an operation just started time to show in the manager before the first
    // check.
    Thread.sleep(200);
    // Polls every 100 ms up to 600 times, about a minute, then returns without error even when
    // operations remain.
    for (int i = 0; i < 600 && operationManager.getAllOperations().hasNext(); i++)
    {
      Thread.sleep(100);
    }
  }

  Mailbox mailbox()
  {
    return mInjector.getInstance(MailboxManager.class).getMailboxByAccount(mAccount);
  }

  int addMessage(String mime) throws Exception
  {
    byte[] bytes = mime.getBytes(StandardCharsets.UTF_8);
    // Stores the UTF-8 bytes with their exact length and returns the new item's id, which blobFile
    // and getMessageById take.
    return mailbox().addMessage(null, new ByteArrayInputStream(bytes), bytes.length, null, 2, false, 0,
      (Collection<String>) null, 0, mAccount.getName(), null).getId();
  }

  /**
   * A volume of the run in a new folder; the current one of its type when current is true.
   */
  StoreVolume createVolume(String type, boolean current) throws Exception
  {
    // Eight characters of a random UUID keep volume names apart between runs. The result is looked
    // up by name, so it is null when the create command failed.
    String name = "junit-" + type + "-" + UUID.randomUUID().toString().substring(0, 8);
    String path = Files.createTempDirectory("powerstore").toString();
    run("doCreateVolume", "volumeType", type, "volumeName", name, "volumePath", path,
      "volumeCurrent", String.valueOf(current));
    return mVolumeManager.getVolumeByName(name);
  }

  /**
   * The blob file of an item of the run's mailbox under a volume, null when there is none.
   */
  Path blobFile(StoreVolume volume, int itemId) throws IOException
  {
    // A match must lie under /<mailbox id>/msg/ and start with "<item id>-". The dash keeps item 1
    // from matching "12-3.msg", and the first match in walk order is returned.
    final String mailboxDir = File.separator + mailbox().getId() + File.separator + "msg" + File.separator;
    final String prefix = itemId + "-";
    // try-with-resources closes the walk stream, which holds open directory handles.
    try (Stream<Path> files = Files.walk(new File(volume.getRootPath()).toPath()))
    {
      Iterator<Path> found = files.filter(p -> p.toString().contains(mailboxDir)
        && p.getFileName().toString().startsWith(prefix)).iterator();
      return found.hasNext() ? found.next() : null;
    }
  }
}
