/*
 * Holds the extension's key/value settings, loaded from a serialized HashMap file at construction
 * and written back by save. It also holds server facts prefetched from provisioning. The
 * constructor publishes itself in the static self field, and the static methods read and write
 * self under one static read/write lock, so they expect construction to have happened. set only
 * marks the map dirty, and nothing reaches disk until save or flush. The mailbox server list is
 * cached with its fetch time and refreshed after three minutes. The master server rotates through
 * that list by day of month.
 */
package com.jalretia.lib;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.log.ZELog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.LocalConfig;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Server;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.log.ZimbraLog;

@Singleton
public class ZEConfig
{
  /**
   * Only the existence of this file matters; prefetch uses it to set the network flag.
   */
  private static final String VERSION_FILE_TO_CHECK = "/opt/zimbra/lib/ext/network/zimbranetwork.jar";
  /**
   * In milliseconds: 180000 ms is three minutes.
   */
  static private final long MAILBOX_LIST_VALIDITY = 180000;  /* cache for 3 min */
  /**
   * Static accessors dereference this field, so before construction they throw
   * NullPointerException. get is the exception and returns its default.
   */
  public static ZEConfig self = null;
  static private ReentrantReadWriteLock mRWMutex = new ReentrantReadWriteLock();
  private HashMap<String,String> mConfigMap;
  private File mConfigFile;
  
  @Inject
  public ZEConfig(Provisioning prov)
  {
    // load must run first because it assigns self, which prefetch writes through.
    load();
    prefetch(prov);
  }
  
  public static File getFile(String path)
  {
    return new File(getHomePath(), "conf/jalretia/" + path);
  }
  
  public static String getHomePath()
  {
    return "/opt/zimbra/";
  }
  
  private void load()
  {
    File configFile = ZEConfig.getFile("config");
    writeLock();
    try
    {
      // Assigned while the write lock is held, so static readers wait until the map and file are
      // set.
      self = this;
      mConfigMap = new HashMap<String,String>(16);
      mConfigFile = configFile;
      if(configFile.exists())
      {
        try
        {
          FileInputStream fileInStream = new FileInputStream(configFile);
          ObjectInputStream inStream = new ObjectInputStream(fileInStream);
          // The file holds a Java-serialized HashMap, which is passed through ZEConfigMigrator
          // before it replaces the map.
          HashMap<String,String> map =
            (HashMap<String,String>) inStream.readObject();
          mConfigMap = new ZEConfigMigrator(map).migrate();
          inStream.close();
          fileInStream.close();
        }
        catch (IOException ex)
        {
          // After a load failure the empty map set above stays in place, so every get returns its
          // default.
          ZimbraLog.extensions.fatal("unable to load config file, check permission/disk, using default config\n"+
                "Exception: "+Utils.exceptionToString(ex));
        }
        catch(ClassNotFoundException ex)
        {
          ZimbraLog.extensions.fatal("unable to load config file, different config format, using default config\n\n"+
                "Exception: "+Utils.exceptionToString(ex));
        }
      } 
    }
    finally
    {
      writeUnlock();
    }
  }
  
  private void prefetch(Provisioning prov)
  {
    try
    {
      /* Prefetch attributes from provisioning, so we can use them later */
      Server server = prov.getLocalServer();
      // Provisioning queries run outside the lock, which is held only for the short field
      // assignments.
      writeLock();
      try
      {
        self.mCurrentServer = server.getAttr(ProvisioningImp.A_zimbraServiceHostname);
        self.mCurrentServerId = server.getId();
      }
      finally
      {
        writeUnlock();
      }
      
      ZxPair<Long,Collection<String>> mailboxList = getUpdatedMailboxList(prov);
      String notification = prov.getConfig().getVersionCheckNotificationEmail();
      // The notification address tries three local config keys in order and then a placeholder,
      // stopping at the first non-null value.
      if(notification == null
          && LocalConfig.get("smtp_destination") != null)
      {
        notification = LocalConfig.get("smtp_destination");
      }
      if(notification == null
          && LocalConfig.get("smtp_source") != null)
      {
        notification = LocalConfig.get("smtp_source");
      }
      if(notification == null
          && LocalConfig.get("av_notify_user") != null)
      {
        notification = LocalConfig.get("av_notify_user");
      }
      if(notification == null)
      {
        notification = "unknown.address@localhost";
      }
      boolean isNetwork = new File(ZEConfig.VERSION_FILE_TO_CHECK).exists();
      writeLock();
      try
      {
        self.mServerList = mailboxList;
        self.mNotificationAddress = notification;
        self.mIsNetwork = isNetwork;
      }
      finally
      {
        writeUnlock();
      }
    }
    catch (ZimbraException ex)
    {
      // Fields not yet assigned when the failure occurs keep their initial values.
      ZELog.core.warn("Unable to prefetch server data: "+Utils.exceptionToString(ex));
    }
  }
  
  /**
   * Pairs the current time with the hostnames of servers that list the mailbox service. The break
   * adds each server at most once.
   */
  private static ZxPair<Long,Collection<String>> getUpdatedMailboxList(Provisioning prov)
  {
    Long time = System.currentTimeMillis();
    List<Server> serverObjList = prov.getAllServers();
    List<String> serverList = new ArrayList<String>(5);
    for( Server server : serverObjList )
    {
      for (String service : server.getServiceEnabled())
      {
        if (service.equals("mailbox"))
        {
          serverList.add(server.getAttr(ProvisioningImp.A_zimbraServiceHostname));
          break;
        }
      }
    }

    return new ZxPair<Long,Collection<String>>(time, serverList);
  }
  
  static private void readLock()
  {
    mRWMutex.readLock().lock();
  }
  static private void readUnlock()
  {
    mRWMutex.readLock().unlock();
  }
  static private void writeLock()
  {
    mRWMutex.writeLock().lock();
  }
  static private void writeUnlock()
  {
    mRWMutex.writeLock().unlock();
  }

  public static boolean isNetwork()
  {
    readLock();
    try
    {
      return self.mIsNetwork;
    }
    finally
    {
      readUnlock();
    }
  }
  
  
  public String getDefaultMailDestination()
  {
    readLock();
    try
    {
      return self.mNotificationAddress; 
    }
    finally
    {
      readUnlock();
    }
  }

  public String getHostname()
  {
    // Read from local config on each call, unlike getCurrentServer, which returns the value
    // prefetched from provisioning.
    return LocalConfig.get("zimbra_server_hostname");
  }

  
  private boolean mModified = false;
  private boolean mIsNetwork = false;
  private String mCurrentServer = null;
  private ZxPair<Long,Collection<String>> mServerList = null;
  private String mCurrentServerId = "";
  private String mNotificationAddress = null;
  
  public static String[] getServerList(Provisioning prov)
  {
    // Refreshes once the cached timestamp is at least 180000 ms old: a list fetched at t=1000 is
    // refetched from t=181000 on.
    if(System.currentTimeMillis() >= self.mServerList.first() + ZEConfig.MAILBOX_LIST_VALIDITY)
    {
      //update mailbox list (3 min cache)
      writeLock();
      try
      {
        // The provisioning query runs under the write lock, so all readers wait until it returns.
        self.mServerList = ZEConfig.getUpdatedMailboxList(prov);
      }
      finally
      {
        writeUnlock();
      }
    }
    readLock();
    try
    {
      // Returns a new array, so callers cannot change the cached collection.
      return self.mServerList.second().toArray(new String[self.mServerList.second().size()]);
    }
    finally
    {
      readUnlock();
    }
  }
  
  public static String getCurrentServerId()
  {
    readLock();
    try
    {
      return self.mCurrentServerId;
    }
    finally
    {
      readUnlock();
    }
  }
  
  public static String getCurrentMasterServer(Provisioning prov)
  {
    String[] serverList = ZEConfig.getServerList(prov);
    int bigger = 0;

    for(int n=1; n<serverList.length; n++)
    {
      if( serverList[bigger].compareTo(serverList[n]) > 1 )
      {
        bigger = n;
      }
    }

    Calendar cal = new GregorianCalendar();
    int day = cal.get( Calendar.DAY_OF_MONTH );

    // Rotates the chosen index by the day of month: with 3 servers, index 0 and day 14 give
    // (0+14)%3 = 2.
    return serverList[(bigger + day) % serverList.length];
  }
  
  public static boolean isMasterServer(Provisioning prov)
  {
    // A single mailbox server is always master. Otherwise the rotated hostname must equal the
    // hostname prefetched for this server.
    return isSingleServer(prov) || getCurrentMasterServer(prov).equals(ZEConfig.getCurrentServer());
  }
  
  public static boolean isSingleServer(Provisioning prov)
  {
    return getServerList(prov).length == 1;
  }

  public static String getCurrentServer()
  {
    readLock();
    try
    {
      return self.mCurrentServer;
    }
    finally
    {
      readUnlock();
    }
  }
  
  public static String getHttpOriginatingIpHeader()
  {
    String header = LocalConfig.get("zimbra_http_originating_ip_header");
    if(ZEUtils.isBlank(header))
    {
      return "X-Forwarded-For";
    }
    return header;    
  }

  public static String get(String key, String defValue)
  {
      readLock();
      try
      {
          // Returns the default when no instance exists or the key is absent. A key stored with a
          // null value returns null, because containsKey is true for it.
          if (self == null)
          {
              return defValue;
          }
          if (!self.mConfigMap.containsKey(key))
          {
              return defValue;
          }
          return self.mConfigMap.get(key);
      }
      finally
      {
          readUnlock();
      }
  }

  public static void set(@NotNull String key, @Nullable String value)
  {
      writeLock();
      try
      {
        String lastValue = self.mConfigMap.put(key, value);
        // The dirty flag stays set until a save succeeds. Storing a value equal to the current one
        // does not set it.
        self.mModified = self.mModified || !ObjectUtils.equals(lastValue, value);
      }
      finally
      {
          writeUnlock();
      }
  }
  
  public static void save()
  {
    writeLock();
    try
    {
      if(self.mModified)
      {
        if(!self.mConfigFile.getParentFile().exists())
        {
          self.mConfigFile.getParentFile().mkdirs();
        }
        // The whole map is written to config.new and only then renamed over the config file, so a
        // failed write leaves the existing file untouched.
        File newConfig = new File(self.mConfigFile.getParentFile(), "config.new");
        newConfig.createNewFile();
        FileOutputStream fileOutStream = new FileOutputStream(newConfig);
        ObjectOutputStream outStream = new ObjectOutputStream(fileOutStream);
        outStream.writeObject(self.mConfigMap);
        outStream.close();
        fileOutStream.close();
        newConfig.renameTo(self.mConfigFile);
        // Cleared only after the rename step. An IOException before it keeps the flag set, so a
        // later save writes again.
        self.mModified = false;
      }
    }
    catch(IOException ex)
    {
      ZELog.core.crit("unable to save config file, check permission/disk: "+Utils.exceptionToString(ex));
    }
    finally
    {
      writeUnlock();
    }
  }
  
  public static void flush()
  {
    ZEConfig.save();
  }

    public String getLdapPassword()
    {
        // Comes from local config, not from the settings map.
        return LocalConfig.get("zimbra_ldap_password");
    }
}
