/*
 * Lets callers inject settings access instead of calling ZEConfig's static methods. Most methods
 * forward to those statics. The host name, default mail destination and LDAP password come from
 * the injected ZEConfig instance, and the server-list and master queries pass the injected
 * Provisioning along. The only state of its own is the server-mode flag, which, because the class
 * is a singleton, every user of the injector shares.
 */
package com.jalretia.lib;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.lang.management.ManagementFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.Provisioning;

/**
 * The injectable face of ZEConfig: the extension's stored settings plus the facts about this
 * server and its peers that ZEConfig prefetches. Injecting it makes sure ZEConfig is loaded.
 */
@Singleton
public class ConfigAccessor
{
  /**
   * Settings key that the commit getter and setter share; the getter falls back to an empty string
   * when the key was never stored.
   */
  private static final String KEY_LAST_JALRETIA_COMMIT = "lastJalretiaCommit";

  private final ZEConfig     mZEConfig;
  private final Provisioning mProvisioning;
  /**
   * Volatile so that a value written by setServerMode on one thread is seen by readers on other
   * threads without locking.
   */
  private volatile boolean   mServerMode;

  @Inject
  public ConfigAccessor(ZEConfig zeConfig, Provisioning provisioning)
  {
    mZEConfig = zeConfig;
    mProvisioning = provisioning;
    mServerMode = true;
  }

  public String get(@NotNull String key, @Nullable String defaultValue)
  {
    return ZEConfig.get(key, defaultValue);
  }

  public void set(@NotNull String key, @Nullable String value)
  {
    ZEConfig.set(key, value);
  }

  public void flush()
  {
    ZEConfig.flush();
  }

  public boolean isNetwork()
  {
    return ZEConfig.isNetwork();
  }

  public String getCurrentServer()
  {
    return ZEConfig.getCurrentServer();
  }

  public String getCurrentServerId()
  {
    return ZEConfig.getCurrentServerId();
  }

  /**
   * Host names of the servers running the mailbox service.
   */
  public String[] getServerList()
  {
    // Resolved through the injected Provisioning on each call; nothing is cached here.
    return ZEConfig.getServerList(mProvisioning);
  }

  public boolean isCurrentMasterServer()
  {
    return ZEConfig.isMasterServer(mProvisioning);
  }

  public String getHostname()
  {
    return mZEConfig.getHostname();
  }

  public String getDefaultMailDestination()
  {
    return mZEConfig.getDefaultMailDestination();
  }

  public String getLdapPassword()
  {
    return mZEConfig.getLdapPassword();
  }

  public String getHttpOriginatingIpHeader()
  {
    return ZEConfig.getHttpOriginatingIpHeader();
  }

  /**
   * Maximum size of this JVM's non-heap memory in bytes, -1 when undefined.
   */
  public long getNonHeapMaxSize()
  {
    // Read from the JVM's MemoryMXBean rather than from the stored settings; it is the ceiling,
    // not the current use.
    return ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().getMax();
  }

  public String getLastJalretiaCommit()
  {
    return ZEConfig.get(KEY_LAST_JALRETIA_COMMIT, "");
  }

  public void setLastJalretiaCommit(@NotNull String commit)
  {
    ZEConfig.set(KEY_LAST_JALRETIA_COMMIT, commit);
    // Flushed at once, unlike set(), which leaves flushing to the caller.
    ZEConfig.flush();
  }

  /**
   * True while the program runs as the server extension (the default); false once a console
   * program has said so with setServerMode.
   */
  public boolean isServerMode()
  {
    return mServerMode;
  }

  public void setServerMode(boolean serverMode)
  {
    mServerMode = serverMode;
  }
}
