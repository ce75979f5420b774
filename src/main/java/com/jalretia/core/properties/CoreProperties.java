/*
 * Gives typed read access to the core module's configuration values. Each getter looks a key up
 * through the inherited get(key) and converts the raw value with getInteger, getBoolean or
 * getByte, or splits it with SemicolonStringDivisor into a set of addresses. CorePropertyPopulator
 * registers the same key constants with their defaults and set-time listeners, so stored values
 * normally arrive here already normalized by those listeners.
 */
package com.jalretia.core.properties;

import com.google.inject.Singleton;
import com.jalretia.lib.ModuleProperties;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.utils.SemicolonStringDivisor;

import java.util.Set;

@Singleton
public class CoreProperties extends ModuleProperties {

  /**
   * Each key string is the stored configuration name; CorePropertyPopulator registers a property
   * under every one, so renaming a string changes which stored value both classes read and write.
   */
  public static final String KEY_NOTIFICATION_LEVEL =
      "ZxCore_NTLevel";
  public static final String KEY_NOTIFICATION_MAIL_FROM =
      "ZxCore_NTMailFrom";
  public static final String KEY_NOTIFICATION_MAIL =
      "ZxCore_NTMail";
  public static final String KEY_LOG_LEVEL =
      "ZxCore_LogLevel";
  public static final String KEY_NOTIFY_UPDATES =
      "ZxCore_NotifyUpdates";
  public static final String KEY_OVERRIDE_NE_MOBILE =
      "ZxCore_OverrideNEMobile";
  public static final String KEY_LICENSE_WARNING_RCPTS =
      "ZxCore_LicenseWarningRecipients";
  public static final String KEY_SEND_FULL_ERROR_REPORTS =
      "ZxCore_SendFullErrorReports";
  public static final String KEY_MIN_HEAP_SIZE =
      "ZxCore_MinHeapSize";
  public static final String KEY_CLIENT_MOBILE_PASSWORD_ENABLED =
      "ZxCore_Client_MobilePasswordEnabled";
  public static final String KEY_CLIENT_MOBILE_SHARED_FOLDERS_ENABLED =
      "ZxCore_Client_MobileSharedFoldersEnabled";
  public static final String KEY_SEND_JALRETIA_ERROR_LOG =
      "ZxCore_SendJalretiaErrorLog";

  /**
   * Registered by CorePropertyPopulator as the string "false", the default for
   * KEY_OVERRIDE_NE_MOBILE.
   */
  @SuppressWarnings("unused")
  public static final boolean OVERRIDE_NE_DEFAULT = false;


  /**
   * The populator declares this as a NUMBER property with default 20 and accepted range 0-100.
   */
  public int getMinHeapSizePercent() {
    return get(KEY_MIN_HEAP_SIZE).getInteger();
  }

  @SuppressWarnings("unused")
  public boolean canSendSensitiveData () {
    return get(KEY_SEND_FULL_ERROR_REPORTS).getBoolean();
  }

  /**
   * Only the first configured address is used as sender.
   *
   * @return  &lt;from&gt; of notification mails
   */
  public String getNotificationMailFrom() {
    String value = get(KEY_NOTIFICATION_MAIL_FROM).get();
    Set<String> addresses = new SemicolonStringDivisor().getParts(value);
    // Returns whichever element the set's iterator yields first; if the value splits into no
    // parts, next() throws NoSuchElementException. OneEmailListListener stores only one address
    // when the value is set, so normally there is exactly one part.
    return addresses.iterator().next();
  }

  public Set<String> getNotificationEmailAddresses() {
    String value = get(KEY_NOTIFICATION_MAIL).get();
    return new SemicolonStringDivisor().getParts(value);
  }

  public SeverityLevel getLogLevel() {
    // The stored value is the byte string written by SeverityLevelListener, which fromString
    // accepts because it produced that value when the property was set.
    return SeverityLevel.fromString(get(KEY_LOG_LEVEL).get());
  }

  public boolean getOverrideNEMobile() {
    return get(KEY_OVERRIDE_NE_MOBILE).getBoolean();
  }

  public SeverityLevel getNotificationLevel() {
    // Unlike getLogLevel, this reads the stored numeric string as a byte and maps it with
    // fromByte.
    return SeverityLevel.fromByte(
        get(KEY_NOTIFICATION_LEVEL).getByte()
    );
  }

  public Set<String> getLicenseWarningContacts() {
    String value = get(KEY_LICENSE_WARNING_RCPTS).get();
    return new SemicolonStringDivisor().getParts(value);
  }

  public boolean isClientMobileSharedFolderEnabled () {
    return get(KEY_CLIENT_MOBILE_SHARED_FOLDERS_ENABLED).getBoolean();
  }

  public boolean canSendErrorLog() {
    return get(KEY_SEND_JALRETIA_ERROR_LOG).getBoolean();
  }

  public boolean isClientMobilePasswordEnabled() {
    return get(KEY_CLIENT_MOBILE_PASSWORD_ENABLED).getBoolean();
  }
}
