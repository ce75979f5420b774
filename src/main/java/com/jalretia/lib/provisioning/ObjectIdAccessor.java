/*
 * Supplies the ObjectId of some object each time getId is called.
 */
package com.jalretia.lib.provisioning;

public interface ObjectIdAccessor
{
  ObjectId getId();
}
