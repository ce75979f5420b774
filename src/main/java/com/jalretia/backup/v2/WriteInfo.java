/*
 * Describes the outcome of a store write: the written length, whether the entry is new, and its
 * digests.
 */
package com.jalretia.backup.v2;

public interface WriteInfo
{
  long getWrittenLength();

  boolean isNew();

  boolean hasDigest();

  String getDigest();

  String getLegacyDigest();
}
