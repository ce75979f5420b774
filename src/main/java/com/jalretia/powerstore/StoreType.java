/*
 * Kinds of store backend that an accessor reports through getType.
 */
package com.jalretia.powerstore;

public enum StoreType
{
  LOCAL,
  S3
}
