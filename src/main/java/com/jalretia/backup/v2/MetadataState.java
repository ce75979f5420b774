/*
 * Describes one dated version of an entity, backed by a Container keyed by the constants below,
 * with start and end times, a deleted flag and in-place digest edits.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Container;

public interface MetadataState extends Comparable<MetadataState>
{
  public static final String START_DATE = "start_date";
  public static final String END_DATE = "end_date";
  public static final String IS_DELETED = "deleted";

  public static final String TYPE = "type";

  public long getStart();
  public long getEnd();

  public Container getContainer();

  boolean isDeleted();

  void removeEndDate();

  MetadataState replaceDigest(String digest);
  MetadataState removeDigest();
}
