/*
 * Carries legacy chat settings into newer provisioning attributes when the service starts. The
 * constructor fills a fixed list of SimplePropertyMigrator objects via init(). Each one pairs a
 * module, a legacy key, a target attribute and a ValueMigrator that converts the legacy string.
 * start() runs every migrator against the ConfigAccessor and ConfigProvider. A failure is reported
 * through ReportManager, tagged with that migrator's module, and the loop continues. After the
 * loop, one flush is performed. stop() does nothing.
 */
package com.jalretia.config.services;

import com.google.inject.Inject;
import com.jalretia.core.ReportManager;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.lib.provisioning.migration.PropertyMigrator;
import com.jalretia.lib.provisioning.migration.SimplePropertyMigrator;
import com.jalretia.lib.provisioning.migration.ValueMigrator;
import com.jalretia.lib.report.GenericReportBuilder;
import com.jalretia.lib.switches.Service;
import com.jalretia.op.ModuleName;

import java.util.ArrayList;
import java.util.Collection;

public class PropertiesMigrator implements Service {

  private final ReportManager            mReportManager;
  private final GenericReportBuilder     mGenericReportBuilder;
  private final ConfigProvider           mConfigProvider;
  private final ConfigAccessor           mConfigAccessor;
  private final Collection<PropertyMigrator> mPropertyMigrators;

  /**
   * The legacy key holds a "disable" flag, so its value is inverted into historyEnabled.
   */
  public static final String KEY_DISABLE_CHAT_HISTORY = "ZxChat_DisableChatHistory";
  /**
   * The legacy key's value is copied unchanged into the debranded attribute.
   */
  public static final String KEY_DISABLE_JALRETIA_BRAND = "ZxChat_RemoveJalretiaBrand";

  @Inject
  public PropertiesMigrator(
      final ReportManager reportManager,
      final GenericReportBuilder genericReportBuilder,
      final ConfigProvider configProvider,
      final ConfigAccessor configAccessor
  ) {
    mReportManager = reportManager;
    mGenericReportBuilder = genericReportBuilder;
    mConfigProvider = configProvider;
    mConfigAccessor = configAccessor;
    mPropertyMigrators = new ArrayList<PropertyMigrator>();

    // init() must run after the list is created on the line above, because it adds to
    // mPropertyMigrators.
    init();
  }

  private void init() {
    mPropertyMigrators.add(
        new SimplePropertyMigrator(
            ModuleName.CHAT,
            KEY_DISABLE_CHAT_HISTORY,
            Attribute.historyEnabled,
            new ValueMigrator<Boolean>() {
              @Override
              public Boolean migrate(String legacyValue) {
                // Boolean.valueOf is true only for "true" in any case. So "true" or "TRUE" gives
                // historyEnabled false, while "false", "yes" or null give historyEnabled true.
                return !Boolean.valueOf(legacyValue);
              }
            })
    );

    mPropertyMigrators.add(
        new SimplePropertyMigrator(
            ModuleName.CHAT,
            KEY_DISABLE_JALRETIA_BRAND,
            Attribute.debranded,
            new ValueMigrator<Boolean>() {
              @Override
              public Boolean migrate(String legacyValue) {
                // Direct mapping: "true" in any case gives true, and any other string, including
                // null, gives false.
                return Boolean.valueOf(legacyValue);
              }
            })
    );
  }

  @Override
  public void start() throws ServiceStartException {
    for (final PropertyMigrator propertyMigrator : mPropertyMigrators) {
      // Each migrator gets its own try, so an exception in the first migrator still lets the
      // second one run.
      try {
        propertyMigrator.migrate(mConfigAccessor, mConfigProvider);
      } catch (Exception e) {
        mReportManager.doReport(
            mGenericReportBuilder.createReport(
                e,
                propertyMigrator.getModuleName()
            )
        );
      }
    }
    // Flush runs once after the loop, whether or not any migrator failed.
    mConfigAccessor.flush();
  }

  @Override
  public void stop() {

  }
}
