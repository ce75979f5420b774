/*
 * Registers the mobile module's configuration properties, each built as a PropertyInfo with key,
 * default value as a string, type, description text and accepted-values text, then wrapped in a
 * Property bound to the shared ConfigAccessor and appended to the caller's list. The two EAS
 * version limits also get an EasVersionValidator so bad values are refused when set. After all are
 * added, the three push-notification properties are cross-linked as related. Keys come from
 * MobileProperties, whose getters read these same entries back.
 */
package com.jalretia.mobile.properties;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Property;
import com.jalretia.lib.PropertyInfo;
import com.jalretia.lib.PropertyPopulator;
import com.jalretia.lib.PropertyType;
import com.jalretia.op.ModuleName;

import java.util.Collections;
import java.util.List;

@Singleton
public class MobilePropertyPopulator implements PropertyPopulator
{
  /**
   * Handed to every Property created here, so all of them read and write through one config
   * source.
   */
  private ConfigAccessor mConfigAccessor;

  @Inject
  public MobilePropertyPopulator(ConfigAccessor configAccessor)
  {
    mConfigAccessor = configAccessor;
  }

  @Override
  public void populate(List<Property> properties)
  {
    final PropertyInfo use_instant_notification = new PropertyInfo(
        MobileProperties.KEY_USE_INSTANT_NOTIFICATION,
        String.valueOf(true),
        PropertyType.BOOL,
        "Enable \"Push\" notifications for new items. " +
        "Devices can be configured to use a timed check instead of Push notifications regardless of this setting, " +
        "while if this property is set to \"false\" no device will be able to use push notifications.",
        "\"true\" and \"false\""
    );
    properties.add(new Property(mConfigAccessor, use_instant_notification));


    final PropertyInfo not_latency = new PropertyInfo(
        MobileProperties.KEY_NOT_LATENCY,
        String.valueOf(5),
        PropertyType.NUMBER,
        "Delay between the creation of an item on the server and the related Push notification. " +
        "This is an advanced setting, and maximum caution is advised. Setting a value higher than \"40\" is highly unsuggested and might affect system performances.",
        "any positive integer (the value is expressed in seconds)"
    );
    properties.add(new Property(mConfigAccessor, not_latency));

    // Default 0 reaches MobileProperties.getMaxPingHeartbeat unchanged and, per this description,
    // leaves the duration to the client.
    final PropertyInfo max_ping_heartbeat = new PropertyInfo(
        MobileProperties.KEY_MAX_PING_HEARTBEAT,
        String.valueOf(0),
        PropertyType.NUMBER,
        "Maximum duration of a push connection. " +
        "After the set amount of time has passed, the connection is closed and a new ping connection is opened. " +
        "Setting this value to a value lower than 1200 is not recommended as it can lead to quick battery drain on mobile devices. " +
        "\"0\" means \"chosen by the client\".",
        "any positive integer (the value is expressed in seconds)"
    );
    properties.add(new Property(mConfigAccessor, max_ping_heartbeat));


    // Default 75 matches the fallback in MobileProperties.getWindowSizeLimit, which also turns a
    // stored 0 into 75.
    final PropertyInfo window_size_limit = new PropertyInfo(
        MobileProperties.KEY_WINDOW_SIZE_LIMIT,
        String.valueOf(75),
        PropertyType.NUMBER,
        "The maximum number of items synchronized for each SyncOp. " +
        "Should the number of items to synchronize be higher than this value, more consecutive SyncOps will be done until no more items are left. " +
        "To avoid synchronization issues and improve performances, the hardlimit for this value is set to \"75\", meaning that any value higher than 75 will be treated as 75.",
        "any positive integer"
    );
    properties.add(new Property(mConfigAccessor, window_size_limit));


    final PropertyInfo filter_days_limit = new PropertyInfo(
        MobileProperties.KEY_FILTER_DAYS_LIMIT,
        String.valueOf(0),
        PropertyType.NUMBER,
        "Maximum number of days to synchronize that a device can ask for. " +
        "Should a device ask for more days than the value of this property, the number of days defined by this property will be sent. " +
        "\"0\" means \"unlimited\".",
        "any positive integer"
    );
    properties.add(new Property(mConfigAccessor, filter_days_limit));


    // This call passes one more text argument, placed before the accepted-values text, than the
    // simpler properties above.
    final PropertyInfo module_enabled = new PropertyInfo(
        MobileProperties.KEY_MODULE_ENABLED_AT_STARTUP,
        String.valueOf(true),
        PropertyType.BOOL,
        "Defines whether the " + ModuleName.MOBILE.getCommercialName() + " module is enabled or disabled. " +
        "When disabled, all mobile features will be inactive.",
        "\"true\" on Zimbra Open Source Edition, \"false\" on Zimbra Network Edition",
        "\"true\" or \"false\""
    );
    properties.add(new Property(mConfigAccessor, module_enabled));

    // Uses the longer PropertyInfo form, with empty text arguments, two empty lists and a trailing
    // true in place of the values the shorter form leaves out.
    final PropertyInfo testing_enabled = new PropertyInfo(
        MobileProperties.KEY_TESTING_ENABLED,
        String.valueOf(false),
        PropertyType.BOOL,
        "Enables testing mode for " + ModuleName.MOBILE.getCommercialName() + ": XSD validation. Developers use only.",
        "",
        "",
        Collections.emptyList(),
        Collections.emptyList(),
        true
    );
    properties.add(new Property(mConfigAccessor, testing_enabled));


    final PropertyInfo imap_deleted_filter = new PropertyInfo(
        MobileProperties.KEY_IMAP_DELETED_FILTER,
        String.valueOf(false),
        PropertyType.BOOL,
        "Hides emails flagged as \"deleted\" via imap to the mobile client, " +
        "mimicking the behaviour of the Zimbra Web Client. " +
        "This is a resource-intensive feature, enabling this property might cause a performance decrease.",
        "\"true\" or \"false\""
    );
    properties.add(new Property(mConfigAccessor, imap_deleted_filter));


    final PropertyInfo max_samsung_version = new PropertyInfo(
        MobileProperties.KEY_MAX_SAMSUNG_VERSION,
        String.valueOf("2.5"),
        PropertyType.STRING,
        "Limit the version of Exchange ActiveSync protocol for Samsung devices.",
        "2.5, 12.0, 12.1, 14.0, 14.1"
    );
    // Each version property gets its own validator instance, which rejects any value that is not
    // in EasVersion.ALL_VERSIONS.
    properties.add(new Property(mConfigAccessor, max_samsung_version, new EasVersionValidator()));


    final PropertyInfo max_global_version = new PropertyInfo(
        MobileProperties.KEY_MAX_GLOBAL_VERSION,
        String.valueOf("14.1"),
        PropertyType.STRING,
        "Limit the version of Exchange ActiveSync protocol for all devices.",
        "2.5, 12.0, 12.1, 14.0, 14.1"
    );
    properties.add(new Property(mConfigAccessor, max_global_version, new EasVersionValidator()));


    final PropertyInfo provisioning_enabled = new PropertyInfo(
        MobileProperties.KEY_DEVICE_MANAGEMENT_ENABLED,
        String.valueOf(false),
        PropertyType.BOOL,
        "Enable Mobile Device Management - also known as Mobile Provisioning. " +
        "This setting affects all devices using version 12.x and 14.x of the Exchance ActiveSync protocol.",
        "\"true\" and \"false\""
    );
    properties.add(new Property(mConfigAccessor, provisioning_enabled));


    // Links are added both ways for each pair, so whichever of the three properties is looked at
    // lists the other two.
    use_instant_notification.addRelatedProperties(not_latency, max_ping_heartbeat);
    not_latency.addRelatedProperties(use_instant_notification, max_ping_heartbeat);
    max_ping_heartbeat.addRelatedProperties(use_instant_notification, not_latency);
  }
}
