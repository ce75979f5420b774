/*
 * Extends severity-level validation with a post-set step: once a log level value is stored, it is
 * parsed and pushed to LogLevelRefresher so logging changes without a restart.
 */
package com.jalretia.core.properties;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.core.LogLevelRefresher;
import com.jalretia.lib.Property;
import com.jalretia.lib.log.SeverityLevel;

@Singleton
public class LogLevelListener extends SeverityLevelListener {

  private final LogLevelRefresher mLogLevelRefresher;

  @Inject
  public LogLevelListener(LogLevelRefresher logLevelRefresher) {
    mLogLevelRefresher = logLevelRefresher;
  }

  public void onPostSet(Property property, String oldValue) {
    // Reads the stored value, which onPreSet has already normalized to a byte string, rather than
    // any raw input.
    String newValue = property.get();
    SeverityLevel newLevel = SeverityLevel.fromString(newValue);
    mLogLevelRefresher.refreshLogLevel(newLevel);
  }
}
