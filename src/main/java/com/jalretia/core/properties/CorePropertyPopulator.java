/*
 * Describes every core module setting and adds it to the caller's list. Each setting gets a
 * PropertyInfo with key, default, type and help text, wrapped in a Property bound to
 * ConfigAccessor. For some settings the Property also gets a PropertySetListener that validates or
 * normalizes values when they are set. After all descriptors exist, the mail and notification
 * settings are linked as related properties.
 */
package com.jalretia.core.properties;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Property;
import com.jalretia.lib.PropertyInfo;
import com.jalretia.lib.PropertyPopulator;
import com.jalretia.lib.PropertyType;
import com.jalretia.lib.switches.ServiceName;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.op.ModuleName;
import com.jalretia.utils.PackageVendor;

import java.util.Collections;
import java.util.List;

@Singleton
public class CorePropertyPopulator implements PropertyPopulator {

  /**
   * The injected listeners are singletons, so mEmailListValidator is the same instance for both
   * recipient-list properties.
   */
  private final SeverityLevelListener mSeverityLevelListener;
  private final LogLevelListener mLogLevelCheckAndRefresh;
  private final ConfigAccessor mConfigAccessor;
  private final EmailListListener mEmailListValidator;
  private final OneEmailListListener mOneEmailListValidator;
  private final PackageVendor mPackageVendor;

  @Inject
  public CorePropertyPopulator(SeverityLevelListener severityLevelListener,
                        LogLevelListener LogLevelCheckAndRefresh,
                        ConfigAccessor configAccessor,
                        EmailListListener emailListValidator,
                        OneEmailListListener oneEmailListValidator,
                        PackageVendor packageVendor) {
    mSeverityLevelListener = severityLevelListener;
    mLogLevelCheckAndRefresh = LogLevelCheckAndRefresh;
    mConfigAccessor = configAccessor;
    mEmailListValidator = emailListValidator;
    mOneEmailListValidator = oneEmailListValidator;
    mPackageVendor = packageVendor;
  }

  /**
   * Adds the core module's properties to the given list.
   *
   * @param properties The list of properties to be populated.
   */
  @Override
  public void populate(List<Property> properties) {

    // The default is INFORMATION's byte value as a string, the same numeric form
    // SeverityLevelListener stores on set. The trailing strings describe the default and the
    // accepted 0-4 range.
    PropertyInfo notificationLevel = new PropertyInfo(
        CoreProperties.KEY_NOTIFICATION_LEVEL,
        String.valueOf(SeverityLevel.INFORMATION.toByte()),
        PropertyType.STRING,
        "Defines the verbosity level of all "
            + mPackageVendor.getCommercialName()
            + " notifications.",
        "1 - \"Information\"",
        "0-4 (for \"Debug\" - \"Information\" - \"Warning\" - \"Error\" - \"Critical\")"
    );
    // SeverityLevelListener rewrites any accepted input to its byte string before it is stored.
    properties.add(new Property(
        mConfigAccessor,
        notificationLevel,
        mSeverityLevelListener
    ));

    // The default recipient comes from ConfigAccessor, and EmailListListener rejects the whole
    // value if any single address fails validation.
    PropertyInfo notificationMail = new PropertyInfo(
        CoreProperties.KEY_NOTIFICATION_MAIL,
        mConfigAccessor.getDefaultMailDestination(),
        PropertyType.STRING,
        "Defines a list of email recipients for module-related notifications.",
        "semicolon separated list of email addresses"
    );
    properties.add(new Property(
        mConfigAccessor,
        notificationMail,
        mEmailListValidator
    ));

    PropertyInfo logLevel = new PropertyInfo(
        CoreProperties.KEY_LOG_LEVEL,
        String.valueOf(SeverityLevel.INFORMATION.toByte()),
        PropertyType.STRING,
        "Defines the verbosity level of all "
            + mPackageVendor.getCommercialName()
            + " logs.",
        "1 - \"Information\"",
        "0-4 (for \"Debug\" - \"Information\" - \"Warning\" - \"Error\" - \"Critical\")"
    );
    // LogLevelListener validates like SeverityLevelListener and also refreshes the running log
    // level after the value is stored.
    properties.add(new Property(
        mConfigAccessor,
        logLevel,
        mLogLevelCheckAndRefresh
    ));

    PropertyInfo notifyUpdates = new PropertyInfo(
        CoreProperties.KEY_NOTIFY_UPDATES,
        String.valueOf(true),
        PropertyType.BOOL,
        "Defines whether software updates are notified in the \"Notifications\" tab of the "
            + mPackageVendor.getCommercialName()
            + " Administration Zimlet and via email.",
        "\"true\" and \"false\""
    );
    // No listener is passed, so values for this key are stored without any validation step shown
    // here.
    properties.add(
        new Property(
            mConfigAccessor,
            notifyUpdates
        )
    );

    // Shares its default with notificationMail. OneEmailListListener keeps only one address, which
    // is what getNotificationMailFrom relies on.
    PropertyInfo notificationMailFrom = new PropertyInfo(
        CoreProperties.KEY_NOTIFICATION_MAIL_FROM,
        mConfigAccessor.getDefaultMailDestination(),
        PropertyType.STRING,
        "Defines the sender address for all email notifications.",
        "a single email address"
    );
    properties.add(new Property(
        mConfigAccessor,
        notificationMailFrom,
        mOneEmailListValidator
    ));

    PropertyInfo overrideNeMobile = new PropertyInfo(
        CoreProperties.KEY_OVERRIDE_NE_MOBILE,
        String.valueOf(CoreProperties.OVERRIDE_NE_DEFAULT),
        PropertyType.BOOL,
        "Defines whether to override Zimbra Mobile in favor of "
            + ModuleName.MOBILE.getCommercialName()
            + " on Zimbra Network Edition.",
        "\"true\" and \"false\""
    );
    properties.add(
        new Property(
            mConfigAccessor,
            overrideNeMobile
        )
    );

    // The empty default is only the initial value; EmailListListener checks values only when they
    // are set.
    PropertyInfo licenseWarningRcpts = new PropertyInfo(
        CoreProperties.KEY_LICENSE_WARNING_RCPTS,
        "",
        PropertyType.STRING,
        "Defines a list of email recipients for license-related notifications.",
        "semicolon separated list of email addresses"
    );
    properties.add(new Property(
        mConfigAccessor,
        licenseWarningRcpts,
        mEmailListValidator
    ));

    PropertyInfo allowRemoteDebuggingOfSensitiveData = new PropertyInfo(
        CoreProperties.KEY_SEND_FULL_ERROR_REPORTS,
        String.valueOf(false),
        PropertyType.BOOL,
        "Defines whether to send full error reports to "
            + mPackageVendor.getCommercialName()
            + " for software improvement means.",
        "\"true\" or \"false\""
    );
    properties.add(
        new Property(
            mConfigAccessor,
            allowRemoteDebuggingOfSensitiveData
        )
    );

    // NUMBER type with default 20, read back through getMinHeapSizePercent via getInteger.
    PropertyInfo minHeapSize = new PropertyInfo(
        CoreProperties.KEY_MIN_HEAP_SIZE,
        String.valueOf(20),
        PropertyType.NUMBER,
        "Defines the minimum value of the \"mailboxd_java_heapsize\" value in releation to the "
            + "total system memory. "
            + "Should the \"mailboxd_java_heapsize\" be lower than the percentage defined in "
            + "this property, a \"WARNING\"-level notification will be issued at each "
            + "mailboxd start.",
        "0-100"
    );
    properties.add(
        new Property(
            mConfigAccessor,
            minHeapSize
        )
    );

    PropertyInfo mobileSharedFoldersEnabled = new PropertyInfo(
        CoreProperties.KEY_CLIENT_MOBILE_SHARED_FOLDERS_ENABLED,
        String.valueOf(true),
        PropertyType.BOOL,
        "Defines whether to allow users to manage shared folder sync.",
        "\"true\" or \"false\""
    );
    properties.add(
        new Property(
            mConfigAccessor,
            mobileSharedFoldersEnabled
        )
    );

    PropertyInfo mobilePasswordEnabled = new PropertyInfo(
        CoreProperties.KEY_CLIENT_MOBILE_PASSWORD_ENABLED,
        String.valueOf(false),
        PropertyType.BOOL,
        "Defines whether to allow users to manage their mobile password.",
        "\"true\" or \"false\""
    );
    properties.add(
        new Property(
            mConfigAccessor,
            mobilePasswordEnabled
        )
    );

    // Uses the longer constructor with an empty description for the default, empty
    // related-property and service lists, and a final true flag.
    PropertyInfo canSendErrorLog = new PropertyInfo(
        CoreProperties.KEY_SEND_JALRETIA_ERROR_LOG,
        String.valueOf(false),
        PropertyType.BOOL,
        "Defines whether to send error log to developers for debug purposes.",
        "",
        "\"true\" or \"false\"",
        Collections.<PropertyInfo>emptyList(),
        Collections.<ServiceName>emptyList(),
        true
    );
    properties.add(
        new Property(
            mConfigAccessor,
            canSendErrorLog
        )
    );

    // These links are made last because each call needs the other PropertyInfo objects to exist
    // already. The two mail settings and notifyUpdates refer to one another in both directions.
    notificationMail.addRelatedProperties(
        notificationMailFrom,
        notifyUpdates
    );
    notificationMailFrom.addRelatedProperties(
        notificationMail,
        notifyUpdates
    );
    notifyUpdates.addRelatedProperties(
        notificationMail,
        notificationMailFrom
    );

    // One-way link: the notification level points to the two mail settings, but neither mail
    // setting points back to it.
    notificationLevel.addRelatedProperties(
        notificationMail,
        notificationMailFrom
    );
  }
}
