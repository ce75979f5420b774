/*
 * Registers the module's five configurable properties, each with a key, a string default, a type,
 * a description and the accepted values. Each one is appended to the caller's list, bound to the
 * shared ConfigAccessor. Only the move start time is given a set listener, so changing it checks
 * the hour and refreshes move scheduling. After all properties are added, related-property links
 * are set on the PropertyInfo objects.
 */
package com.jalretia.powerstore.properties;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Property;
import com.jalretia.lib.PropertyInfo;
import com.jalretia.lib.PropertyPopulator;
import com.jalretia.lib.PropertyType;
import com.jalretia.op.ModuleName;

import java.util.List;

@Singleton
public class PowerstorePropertyPopulator implements PropertyPopulator
{
  private ConfigAccessor                 mConfigAccessor;
  private final RefreshMoveOperationsListener mRefreshMoveOperationsListener;

  @Inject
  public PowerstorePropertyPopulator(
    ConfigAccessor configAccessor,
    RefreshMoveOperationsListener refreshMoveOperationsListener
  )
  {
    mConfigAccessor = configAccessor;
    mRefreshMoveOperationsListener = refreshMoveOperationsListener;
  }

  @Override
  public void populate(List<Property> properties)
  {
    //Module enabled
    PropertyInfo module_enabled = new PropertyInfo(
      PowerstoreProperties.KEY_MODULE_ENABLED_AT_STARTUP,
      String.valueOf(true),
      PropertyType.BOOL,
      "Defines whether the " + ModuleName.POWERSTORE.getCommercialName() + " module is automatically started together with Zimbra's mailboxd service. " +
      "Setting this to \"false\" will make all module's features unavailable at the next service start/restart.",
      "\"true\" and \"false\""
    );
    // The default is true, so the module starts with mailboxd unless this property is changed.
    properties.add(new Property(mConfigAccessor, module_enabled));

    //Scheduling move operations enabled
    PropertyInfo move_scheduling = new PropertyInfo(
      PowerstoreProperties.KEY_MOVE_SCHEDULING,
      String.valueOf(false),
      PropertyType.BOOL,
      "Defines whether to automatically start the application of HSM policies.",
      "\"true\" and \"false\""
    );
    // The default is false, so scheduled policy application stays off and the start time has no
    // effect until this is enabled.
    properties.add(new Property(mConfigAccessor, move_scheduling));

    //Time for move ops
    PropertyInfo move_start_time = new PropertyInfo(
      PowerstoreProperties.KEY_MOVE_START_TIME,
      String.valueOf(2),
      PropertyType.NUMBER,
      "Defines the starting time for the scheduled application of HSM policies, in a 24h format. If policy application scheduling is disabled, this property has no effects.",
      "0-23 (for midnight-11pm)"
    );
    // The listener passed here checks that the new value is an hour from 0 to 23 before it is
    // stored, then refreshes the move service. The default 2 means 02:00 in 24h format.
    properties.add(new Property(mConfigAccessor, move_start_time, mRefreshMoveOperationsListener));

    //HSM enabled on NE
    PropertyInfo enable_hsm_online = new PropertyInfo(
      PowerstoreProperties.KEY_ENABLE_HSM_ON_NE,
      String.valueOf(false),
      PropertyType.BOOL,
      "Enables HSM policy application on Zimbra Network Edition. Make sure that Zimbra's and " + ModuleName.POWERSTORE.getCommercialName() + "'s HSM policy " +
      "application commands are not executed at the same time to avoid useless I/O load.",
      "\"true\" and \"false\""
    );
    properties.add(new Property(mConfigAccessor, enable_hsm_online));

    //Free space threshold
    PropertyInfo space_threshold = new PropertyInfo(
      PowerstoreProperties.KEY_SPACE_THRESHOLD,
      String.valueOf(1024),
      PropertyType.NUMBER,
      "Minimum free space for any storage " + ModuleName.POWERSTORE.getCommercialName() + " acts upon. When the free space on the appropriate device is lower than this " +
      "thereshold, any " + ModuleName.POWERSTORE.getCommercialName() + " operation will be stopped.",
      "any positive integer (the value is expressed in megabytes)"
    );
    // The default of 1024 is in megabytes, so operations stop when free space on the target device
    // drops below 1 GB.
    properties.add(new Property(mConfigAccessor, space_threshold));

    /*
      Dependencies
     */
    move_start_time.addRelatedProperties(move_scheduling);
    // Scheduling and start time list each other, so the link runs both ways.
    move_scheduling.addRelatedProperties(move_start_time);

    // This link is one-way: the NE switch lists both scheduling properties, but neither of them
    // lists the NE switch.
    enable_hsm_online.addRelatedProperties(move_scheduling, move_start_time);

  }
}
