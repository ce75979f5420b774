/*
 * Builds a running chat module for tests from the same injector setup the real entry uses, with
 * only the chat database rebound to a fresh in-memory HSQLDB per instance. The constructor sets
 * the XMPP port property, builds the injector, makes sure the example.com domain and its two
 * accounts exist, finds the ChatModule in ModuleProvider's list, and starts it in server mode.
 * Tests reach any bound service through get and must call stop when they are done, so that the
 * next fixture can bind the same port again.
 */
package com.jalretia.chat;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.util.Modules;
import com.jalretia.base.JalretiaGuiceModule;
import com.jalretia.base.ModuleProvider;
import com.jalretia.chat.services.ChatDbUpdatedToLastVersion;
import com.jalretia.lib.ZEModule;
import com.jalretia.newchat.db.DbHandlerImpl;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.extension.ZalExtensionController;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The chat module as the entry's injector builds it and ModuleProvider lists it, started the way
 * the entry starts it; the chat database in memory and the XMPP server on a test port.
 */
final class ChatFixture
{
  static final String        sAdmin    = "admin@example.com";
  static final String        sUser     = "user@example.com";
  static final String        sPassword = "password";
  /**
   * Passed to the module through the zxchat.xmpp.port system property, and used by the XMPP test
   * client to connect.
   */
  static final int           sXmppPort = 15222;
  /**
   * Shared by every fixture in the JVM, so each one gets a database name nobody else has used: the
   * first is zxchat-test-1, the next zxchat-test-2.
   */
  private static final AtomicInteger sDbCounter = new AtomicInteger();

  final Injector   mInjector;
  final ChatModule mModule;

  ChatFixture() throws Exception
  {
    // Set before the injector exists, so the property is already there when the module is built
    // and started.
    System.setProperty("zxchat.xmpp.port", String.valueOf(sXmppPort));
    final String dbUrl = "jdbc:hsqldb:mem:zxchat-test-" + sDbCounter.incrementAndGet();
    // A host whose reload, reboot and shutdown do nothing, so the controller can be built without
    // a running server.
    ZalExtensionController controller = new ZalExtensionController(new ZalExtensionController.Host()
    {
      public void reload(File extensionDirectory) {}
      public void reboot() {}
      public void shutdown() {}
    }, false);
    // Modules.override keeps every binding of the real module and replaces only how DbHandlerImpl
    // is made.
    mInjector = Guice.createInjector(Modules.override(
      new JalretiaGuiceModule(controller, new WeakReference<ClassLoader>(getClass().getClassLoader()))
    ).with(new AbstractModule()
    {
      // As a singleton, every service that asks for the chat database gets the same in-memory
      // instance for this fixture.
      @Provides
      @Singleton
      DbHandlerImpl chatDb(ChatDbUpdatedToLastVersion chatDbUpdatedToLastVersion) throws Exception
      {
        return new DbHandlerImpl(chatDbUpdatedToLastVersion, dbUrl);
      }
    }));

    ProvisioningImp provisioning = mInjector.getInstance(ProvisioningImp.class);
    // Provisioning may still hold the domain and accounts from an earlier fixture, so they are
    // created only when missing.
    if (provisioning.getDomainByName("example.com") == null)
    {
      provisioning.createDomain("example.com", new HashMap<String, Object>());
    }
    for (String name : new String[]{sAdmin, sUser})
    {
      if (provisioning.getAccountByName(name) == null)
      {
        Map<String, Object> attrs = new HashMap<String, Object>();
        // A name-based UUID gives the same zimbraId for the same name every time, so account ids
        // stay stable across fixtures.
        attrs.put(ProvisioningImp.A_zimbraId, UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString());
        provisioning.createAccount(name, sPassword, attrs);
      }
    }

    ChatModule chatModule = null;
    // If more than one ChatModule were listed, the last one found would win.
    for (ZEModule module : mInjector.getInstance(ModuleProvider.class).getModules())
    {
      if (module instanceof ChatModule)
      {
        chatModule = (ChatModule) module;
      }
    }
    if (chatModule == null)
    {
      throw new IllegalStateException("ChatModule is not in ModuleProvider's list");
    }
    mModule = chatModule;
    // Starting in server mode is what opens the chat services and the XMPP listener that the tests
    // use.
    mModule.startServerMode();
  }

  <T> T get(Class<T> type)
  {
    return mInjector.getInstance(type);
  }

  /**
   * Stops the module so that its port and resources are free for the next fixture.
   */
  void stop() throws Exception
  {
    mModule.stop();
  }
}
