/*
 * Builds a real injector from the main Guice module, picks the PowerstoreModule out of the modules
 * the ModuleProvider lists, and drives its setHSMPolicy, getHSMPolicy and removeHSMPolicy handlers
 * one after another. Every call goes through run, which packs the action and an optional policy
 * into a ZEPAPIContext and hands it to the handler the module returns for that action name. The
 * steps depend on their order: the get after the set must list one policy, and the get after the
 * remove must list none.
 */
package com.jalretia.powerstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.jalretia.base.JalretiaGuiceModule;
import com.jalretia.base.ModuleProvider;
import com.jalretia.lib.ZEModule;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIResponse;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import com.jalretia.lib.json.JSONArray;
import org.junit.Test;
import org.openzal.zal.Provisioning;
import org.openzal.zal.extension.ZalExtensionController;

/**
 * The HSM policy jobs through the module the entry's injector builds and ModuleProvider lists.
 */
public class PowerstoreModuleJobTest
{
  /**
   * A null policy leaves out the hsmPolicy parameter, as the get calls need; the Provisioning is
   * taken from the same injector so the handler and the module share it.
   */
  private static ZEPAPIResponse run(Injector injector, PowerstoreModule module, String action, String policy)
    throws Exception
  {
    Map<String, String> parameters = new HashMap<String, String>();
    if (policy != null)
    {
      parameters.put("hsmPolicy", policy);
    }
    ZEPAPIContext context = new ZEPAPIContext(
      "test", PowerstoreModule.MODULE_NAME, action, parameters, null, true, true, false, null,
      injector.getInstance(Provisioning.class)
    );
    return module.getHandlerProvider().getHandler(action).handle(context);
  }

  @Test
  public void setGetAndRemoveHsmPolicy() throws Exception
  {
    // The host callbacks are empty, so a reload, reboot or shutdown requested during the test does
    // nothing.
    ZalExtensionController controller = new ZalExtensionController(new ZalExtensionController.Host()
    {
      public void reload(File extensionDirectory) {}
      public void reboot() {}
      public void shutdown() {}
    }, false);
    Injector injector = Guice.createInjector(
      new JalretiaGuiceModule(controller, new WeakReference<ClassLoader>(getClass().getClassLoader()))
    );
    PowerstoreModule module = null;
    // Keeps the last PowerstoreModule found; if the list holds none, module stays null and the
    // first run throws NullPointerException.
    for (ZEModule candidate : injector.getInstance(ModuleProvider.class).getModules())
    {
      if (candidate instanceof PowerstoreModule)
      {
        module = (PowerstoreModule) candidate;
      }
    }

    // The policy is a type list, then the query after the first colon: "message,document" and
    // "before:-20day", which is the hsmQuery the get must return.
    assertTrue(run(injector, module, "setHSMPolicy", "message,document:before:-20day").json().getBoolean("ok"));
    JSONArray policies = run(injector, module, "getHSMPolicy", null).json()
      .getJSONObject("response").getJSONArray("policies");
    assertEquals(1, policies.length());
    assertEquals("before:-20day", policies.getJSONObject(0).getString("hsmQuery"));

    // Removal takes the same policy string as the set, and only then does the next get come back
    // empty.
    assertTrue(run(injector, module, "removeHSMPolicy", "message,document:before:-20day").json().getBoolean("ok"));
    assertEquals(0, run(injector, module, "getHSMPolicy", null).json()
      .getJSONObject("response").getJSONArray("policies").length());
  }
}
