/*
 * Builds the chat module's property definitions and appends them to the caller's list in a fixed
 * order, one Property for each key defined in ChatProperties. Each Property wraps a PropertyInfo
 * (key, default text, type, description, accepted values) and the shared ConfigAccessor. Two of
 * them also get a set listener so that changes are acted on, and two name the XMPP service among
 * their related services. The listeners are injected singletons, so the same instances serve every
 * populate call.
 */
package com.jalretia.chat.properties;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Property;
import com.jalretia.lib.PropertyInfo;
import com.jalretia.lib.PropertyPopulator;
import com.jalretia.lib.PropertyType;
import com.jalretia.lib.switches.ServiceName;
import com.jalretia.newchat.xmpp.netty.ChatXmppService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.openzal.zal.lib.ZimbraVersion;

@Singleton
public class ChatPropertyPopulator implements PropertyPopulator
{
  /**
   * Passed to every Property built here.
   */
  private final ConfigAccessor mConfigAccessor;
  private final ChatDebugLogListener mChatDebugLogListener;
  private final MessageSaveUndeliveredListener mMessageSaveUndeliveredListener;

  @Inject
  public ChatPropertyPopulator(
    ConfigAccessor configAccessor,
    ChatDebugLogListener chatDebugLogListener,
    MessageSaveUndeliveredListener messageSaveUndeliveredListener
  )
  {
    mConfigAccessor = configAccessor;
    mChatDebugLogListener = chatDebugLogListener;
    mMessageSaveUndeliveredListener = messageSaveUndeliveredListener;
  }

  @Override
  public void populate(List<Property> properties)
  {
    // Read once so that the startup default below depends on the running Zimbra version.
    final ZimbraVersion zimbraVersion = ZimbraVersion.current;

    // The default is the text of isAtLeast(8): "true" on Zimbra 8 or later and "false" before, so
    // older versions default to not starting the module.
    PropertyInfo propertyInfo = new PropertyInfo(ChatProperties.KEY_MODULE_ENABLED_AT_STARTUP,
                                                 String.valueOf(zimbraVersion.isAtLeast(8)),
                                                 PropertyType.BOOL,
                                                 "Defines whether the JalreTia Chat module is automatically started together with Zimbra's mailboxd service. Setting this to \"false\" will make all module's features unavailable at the next service start/restart.",
                                                 "\"true\" and \"false\"");
    properties.add(new Property(mConfigAccessor, propertyInfo));

    propertyInfo = new PropertyInfo(ChatProperties.KEY_LOG_ENABLED,
                                    String.valueOf(false),
                                    PropertyType.BOOL,
                                    "Enables or disable the dedicated logging of JalreTia Chat messages and informations. The logfile is located at /opt/zimbra/log/zxchat.log.",
                                    "\"true\" and \"false\"");
    // Attaching the listener makes each later set of this property switch the debug log writer at
    // once.
    properties.add(new Property(mConfigAccessor, propertyInfo, mChatDebugLogListener));

    // Uses the longer PropertyInfo constructor: an extra empty string after the description, the
    // accepted-values text, no related properties, no services, and a final true flag.
    propertyInfo = new PropertyInfo(ChatProperties.KEY_INTERVAL_SAVE_UNDELIVERED,
                                    "180",
                                    PropertyType.NUMBER,
                                    "Defines the interval after which an undelivered message is saved in the recipient's mailbox.", "",
                                    "any positive integer (the value is expressed in seconds)", Collections.<PropertyInfo>emptyList(), Collections.<ServiceName>emptyList(),
                                    true);
    // The listener clamps each new value into MIN_INTERVAL_MINUTES..MAX_INTERVAL_MINUTES before it
    // is stored, so a value such as 180 passes unchanged.
    properties.add(new Property(mConfigAccessor, propertyInfo, mMessageSaveUndeliveredListener));

    propertyInfo = new PropertyInfo(ChatProperties.KEY_MAX_DL_BUDDIES,
                                    "450",
                                    PropertyType.NUMBER,
                                    "Defines the maximum number of users that can be added to each other's Buddy List through a Distribution List.",
                                    "any positive integer");
    properties.add(new Property(mConfigAccessor, propertyInfo));

    // Naming ChatXmppService.XMPP_SERVICE_NAME ties this property to the XMPP service; the default
    // is the literal "true".
    propertyInfo = new PropertyInfo(ChatProperties.KEY_USE_LEGACY_SSL_PORT,
                                    "true",
                                    PropertyType.BOOL,
                                    "Defines whether the legacy SSL port (5223) is used for XMPP connections.",
                                    "\"true\" and \"false\"", Collections.<PropertyInfo>emptyList(), Arrays.asList(ChatXmppService.XMPP_SERVICE_NAME));
    properties.add(new Property(mConfigAccessor, propertyInfo));

    // Same XMPP service link as the property above; the default is "false".
    propertyInfo = new PropertyInfo(ChatProperties.KEY_ALLOW_UNENCRYPTED_PASSWORD,
                                    "false",
                                    PropertyType.BOOL,
                                    "Defines whether the XMPP authentication with an unencrypted password is allowed or not.",
                                    "\"true\" and \"false\"", Collections.<PropertyInfo>emptyList(), Arrays.asList((ChatXmppService.XMPP_SERVICE_NAME)));
    properties.add(new Property(mConfigAccessor, propertyInfo));

    // Both lists are empty, so no related property or service is named for this property.
    propertyInfo = new PropertyInfo(ChatProperties.KEY_SILENT_ERROR_REPORTING,
                                    "false",
                                    PropertyType.BOOL,
                                    "Automatically report ZxChat errors.",
                                    "\"true\" and \"false\"", Collections.<PropertyInfo>emptyList(), Collections.<ServiceName>emptyList());
    // Added last; callers receive the properties in the order they are appended here.
    properties.add(new Property(mConfigAccessor, propertyInfo));
  }
}
