/*
 * Holds one provider per extension module and turns them into module instances only once, on the
 * first getModules call, not when this class is injected. The list order fixed in the constructor
 * is the order every caller gets back. Later calls return the same cached, unmodifiable list.
 */
package com.jalretia.base;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.jalretia.admin.AdminModule;
import com.jalretia.backup.BackupModule;
import com.jalretia.chat.ChatModule;
import com.jalretia.config.ConfigModule;
import com.jalretia.core.CoreModule;
import com.jalretia.lib.ZEModule;
import com.jalretia.mobile.MobileModule;
import com.jalretia.powerstore.PowerstoreModule;
import com.jalretia.update.UpdateModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The modules of the extension in start order. They are built on the first call, so the services
 * they inject (the licence manager among them) may themselves ask for the list.
 */
@Singleton
public class ModuleProvider
{
  private final List<Provider<? extends ZEModule>> mProviders;
  private       List<ZEModule>                     mModules;

  @Inject
  public ModuleProvider(
    Provider<CoreModule> coreModule,
    Provider<ConfigModule> configModule,
    Provider<UpdateModule> updateModule,
    Provider<AdminModule> adminModule,
    Provider<BackupModule> backupModule,
    Provider<MobileModule> mobileModule,
    Provider<PowerstoreModule> powerstoreModule,
    Provider<ChatModule> chatModule
  )
  {
    // The order of these add calls is the order getModules returns: core first, chat last. Moving
    // a line moves that module in the list.
    List<Provider<? extends ZEModule>> providers = new ArrayList<Provider<? extends ZEModule>>();
    providers.add(coreModule);
    providers.add(configModule);
    providers.add(updateModule);
    providers.add(adminModule);
    providers.add(backupModule);
    providers.add(mobileModule);
    providers.add(powerstoreModule);
    providers.add(chatModule);
    mProviders = providers;
    mModules = null;
  }

  /**
   * Synchronized so the null check, the building and the assignment run under one lock, and
   * concurrent first callers never build the modules twice. If a provider throws, mModules stays
   * null and the next call starts again from the first provider.
   */
  public synchronized List<ZEModule> getModules()
  {
    if (mModules == null)
    {
      List<ZEModule> modules = new ArrayList<ZEModule>(mProviders.size());
      for (Provider<? extends ZEModule> provider : mProviders)
      {
        modules.add(provider.get());
      }
      // Wrapped so callers of the shared cached list cannot add, remove or reorder modules.
      mModules = Collections.unmodifiableList(modules);
    }
    return mModules;
  }
}
