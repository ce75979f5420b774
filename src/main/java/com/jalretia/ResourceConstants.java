/*
 * Holds the relative path of the localization strings properties file.
 */
package com.jalretia;

public class ResourceConstants
{
   public final static String STRING_PROPERTIES_FILE = "localization/strings.properties";

}
