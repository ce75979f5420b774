/*
 * Declares an update-check command returning a JSONObject or throwing UnableToCheckUpdatesError,
 * with a boolean overload.
 */
package com.jalretia.lib;

import com.jalretia.lib.Error.UnableToCheckUpdatesError;
import com.jalretia.lib.json.JSONObject;

public interface DoCheckUpdateCommand
{
  JSONObject execute() throws UnableToCheckUpdatesError;
  JSONObject execute( boolean getPackageVersion ) throws UnableToCheckUpdatesError;
}
