/*
 * Converts a legacy setting's text into the typed value of its new attribute.
 */
package com.jalretia.lib.provisioning.migration;

public interface ValueMigrator<T>
{
  T migrate(String input);

}
