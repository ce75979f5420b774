// Stand-in for the host mail server's API (org.openzal.zal): the host's local configuration (key/value), seeded with
// the keys the extension reads; a system property of the same name overrides a key.
package org.openzal.zal;

import org.jetbrains.annotations.Nullable;
import org.openzal.zal.exceptions.ZimbraException;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LocalConfig
{
  private static final Map<String, String> sValues = new TreeMap<String, String>();

  static
  {
    SecureRandom random = new SecureRandom();
    sValues.put("zimbra_home", "/opt/zimbra");
    sValues.put("zimbra_user", "zimbra");
    sValues.put("zimbra_server_hostname", ProvisioningImp.LOCAL_SERVER_NAME);
    sValues.put("ldap_master_url", "ldap://" + ProvisioningImp.LOCAL_SERVER_NAME + ":389");
    sValues.put("zimbra_http_originating_ip_header", "X-Forwarded-For");
    // The LDAP and keystore passwords in this stub are random and change with every start of the
    // JVM, whereas the host reads them from its local configuration file, so they never match a
    // real directory or keystore.
    sValues.put("zimbra_ldap_password", new BigInteger(80, random).toString(32));
    sValues.put("mailboxd_keystore", "/opt/zimbra/mailboxd/etc/keystore");
    sValues.put("mailboxd_keystore_password", new BigInteger(80, random).toString(32));
    sValues.put("mailboxd_java_heap_size", String.valueOf(Runtime.getRuntime().maxMemory() / (1024L * 1024L)));
    sValues.put("mailboxd_java_heap_memory_percent", "30");
    sValues.put("zimbra_activesync_contact_image_size", "2097152");
  }

  /**
   * The notification addresses default to the admin address of the default domain.
   */
  @Nullable
  private static String derived(String key)
  {
    if (key.equals("smtp_source") || key.equals("smtp_destination") || key.equals("av_notify_user"))
    {
      String domain = new ProvisioningImp().getConfig().getAttr(ProvisioningImp.A_zimbraDefaultDomainName);
      return domain == null ? null : "admin@" + domain;
    }
    return null;
  }

  @Nullable
  public static String get(String key)
  {
    String value = System.getProperty(key);
    if (value != null)
    {
      return value;
    }
    synchronized (sValues)
    {
      value = sValues.get(key);
    }
    return value != null ? value : derived(key);
  }

  public static int getInt(String key)
  {
    String value = get(key);
    if (value == null)
    {
      throw new ZimbraException("missing local config key " + key);
    }
    try
    {
      return Integer.parseInt(value.trim());
    }
    catch (NumberFormatException e)
    {
      throw new ZimbraException("local config key " + key + " is not a number: " + value, e);
    }
  }

  public static List<String> getAllKeys()
  {
    List<String> keys;
    synchronized (sValues)
    {
      keys = new ArrayList<String>(sValues.keySet());
    }
    for (String key : new String[]{"smtp_source", "smtp_destination", "av_notify_user"})
    {
      if (!keys.contains(key) && get(key) != null)
      {
        keys.add(key);
      }
    }
    Collections.sort(keys);
    return keys;
  }
}
