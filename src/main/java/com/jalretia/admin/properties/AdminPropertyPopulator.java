/*
 * Registers the admin module's seven properties with a key, a string default, a type, a
 * description and a text of accepted values, and adds each to the given list. Two of them get
 * listeners that run when they are set. After all are added, the log-related properties are linked
 * to one another as related.
 */
package com.jalretia.admin.properties;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.admin.services.AdminLogSwitch;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Property;
import com.jalretia.lib.PropertyInfo;
import com.jalretia.lib.PropertyPopulator;
import com.jalretia.lib.PropertyType;
import com.jalretia.lib.switches.RestartServiceListener;
import com.jalretia.op.ModuleName;
import com.jalretia.utils.PackageVendor;

import java.util.List;

@Singleton
public class AdminPropertyPopulator implements PropertyPopulator
{
  private final ConfigAccessor mConfigAccessor;
  private final AdminLogPathListener mAdminLogPathListener;
  private final AdminLogSwitch mAdminLogSwitch;
  private final PackageVendor mPackageVendor;

  @Inject
  public AdminPropertyPopulator(
    ConfigAccessor configAccessor,
    AdminLogPathListener adminLogPathListener,
    AdminLogSwitch adminLogSwitch,
    PackageVendor packageVendor
  )
  {
    mConfigAccessor = configAccessor;
    mAdminLogPathListener = adminLogPathListener;
    mAdminLogSwitch = adminLogSwitch;
    mPackageVendor = packageVendor;
  }

  @Override
  public void populate(List<Property> properties)
  {


    // The PropertyInfo arguments are key, default value as text, type, description and
    // accepted-values text. Booleans and numbers are given as strings through String.valueOf.
    PropertyInfo
      module_enabled =
      new PropertyInfo(
        AdminProperties.KEY_MODULE_ENABLED_AT_STARTUP,
        String.valueOf(true),
        PropertyType.BOOL,
        "Defines whether the " + ModuleName.ADMIN.getCommercialName() +
        " module is automatically started together with Zimbra's mailboxd service. " +
        "Setting this to \"false\" will make all module's features unavailable at the next service start/restart.",
        "\"true\" and \"false\"");
    properties.add(new Property(mConfigAccessor, module_enabled));

    PropertyInfo
      admin_log_enabled =
      new PropertyInfo(
        AdminProperties.KEY_ADMIN_LOG_ENABLED,
        String.valueOf(true),
        PropertyType.BOOL,
        "Defines whether " + ModuleName.ADMIN.getCommercialName() +
        "'s own logging system is enabled or disabled. " +
        "Setting this value to \"false\" will affect both the \"Browse Logs\" and \"Monthly Report\" features of the module.",
        "\"true\" and \"false\"");
    // A RestartServiceListener wrapping AdminLogSwitch is attached, so setting this flag runs that
    // listener. The other BOOL properties get no listener.
    properties.add(new Property(
      mConfigAccessor,
      admin_log_enabled,
      new RestartServiceListener(mAdminLogSwitch)));

    PropertyInfo
      admin_log_path =
      new PropertyInfo(
        AdminProperties.KEY_ADMIN_LOG_PATH,
        "/opt/zimbra/conf/jalretia/zxadmin/",
        PropertyType.STRING,
        "Defines where " + ModuleName.ADMIN.getCommercialName() +
        " will save all logs needed by the Log Browser and Monthly Report features\n",
        "any valid path on your system. The 'zimbra' user must have read and write rights on the path.");
    // Attaching AdminLogPathListener means every change of the path goes through its directory
    // checks, renames and file moves.
    properties.add(new Property(
      mConfigAccessor,
      admin_log_path,
      mAdminLogPathListener));

    PropertyInfo
      max_log_results =
      new PropertyInfo(
        AdminProperties.KEY_MAX_LOG_RESULTS,
        String.valueOf(1000),
        PropertyType.NUMBER,
        "Defines the maximum number of entries displayed in " +
        "the Log Browser. Should a search return more entries than " +
        "the number set by this property, the full result can be " +
        "delivered via email.",
        "any positive integer");
    // The number properties have no listener, so "any positive integer" is shown as text only and
    // is not enforced here.
    properties.add(new Property(
      mConfigAccessor,
      max_log_results));

    PropertyInfo
      max_log_lines_readable =
      new PropertyInfo(
        AdminProperties.KEY_MAX_LOG_LINES_READABLE,
        String.valueOf(50000),
        PropertyType.NUMBER,
        "Define the maximum number of lines read from each logfile by the Log Browser.",
        "any positive number");
    properties.add(new Property(
      mConfigAccessor,
      max_log_lines_readable));

    PropertyInfo
      view_mail_enabled =
      new PropertyInfo(
        AdminProperties.KEY_VIEW_MAIL_ENABLED,
        String.valueOf(true),
        PropertyType.BOOL,
        "Enables or disables the \"View Mail\" feature for both Global and Delegated admins.",
        "\"true\" and \"false\"");
    properties.add(new Property(mConfigAccessor, view_mail_enabled));

    PropertyInfo send_reports_to_delegated_enabled =
      new PropertyInfo(
        AdminProperties.KEY_SEND_REPORTS_TO_DELEGATED_ENABLED,
        String.valueOf(true),
        PropertyType.BOOL,
        "Enables or disables the \"Send report\" feature for Delegated admins.",
        "\"true\" and \"false\"");
    properties.add(new Property(mConfigAccessor, send_reports_to_delegated_enabled));


    // The links are made only after every property is built. Both number limits point to the
    // enable flag and the path, and the enable flag and the path point to each other.
    max_log_lines_readable.addRelatedProperties(admin_log_enabled, admin_log_path);
    max_log_results.addRelatedProperties      ( admin_log_enabled, admin_log_path);
    admin_log_path.addRelatedProperties       ( admin_log_enabled);
    admin_log_enabled.addRelatedProperties    ( admin_log_path);

  }
}
