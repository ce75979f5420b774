/*
 * Validates severity level values before they are stored. Input is parsed with
 * SeverityLevel.fromString and returned as its byte string, so the stored form is numeric.
 * LogLevelListener subclasses this to add a post-set refresh.
 */
package com.jalretia.core.properties;

import com.google.inject.Singleton;
import com.jalretia.lib.Error.InvalidSeverityLevelError;
import com.jalretia.lib.Property;
import com.jalretia.lib.PropertySetListener;
import com.jalretia.lib.log.SeverityLevel;

import java.security.InvalidParameterException;

@Singleton
public class SeverityLevelListener implements PropertySetListener {

    public String onPreSet(Property property, String newValue)
        throws InvalidSeverityLevelError {

      try {
        return String.valueOf(SeverityLevel.fromString(newValue).toByte());
      } catch (InvalidParameterException ex) {
        // Converts the parser's InvalidParameterException into the declared
        // InvalidSeverityLevelError and keeps the original exception as the cause.
        InvalidSeverityLevelError newEx = new InvalidSeverityLevelError();
        newEx.initCause(ex);
        throw newEx;
      }
    }

    /**
     * Nothing to do after the value is stored; LogLevelListener overrides this.
     */
    public void onPostSet(Property property, String oldValue) { }
}
