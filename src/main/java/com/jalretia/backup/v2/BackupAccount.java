/*
 * Backup view of an account: its ZimbraId, its stored Metadata, and queries on whether it is
 * deleted. The FIELD_ constants give fixed string names shared by code that uses this interface.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Error.UnableToFindStateInDateError;

import org.openzal.zal.ZimbraId;

public interface BackupAccount extends BackupObject
{
  public static final String FIELD_ATTRS = "attrs";
  public static final String FIELD_IDENTITIES = "identities";
  public static final String FIELD_SIGNATURE = "signatures";
  public static final String FIELD_DATA_SOURCES = "datasources";
  public static final String FIELD_GROUPS = "groups";
  public static final String FIELD_CHAT = "chat";
  public static final String FIELD_ACCOUNT_CONFIG = "accountConfig";
  public static final String FIELD_MID = "mid";
  public static final String FIELD_SEQUENCE = "sequence";

  public ZimbraId getId();

  public Metadata getMetadata();

  /**
   * BackupAccountImpl answers this from the most recent state only, while isDeleted looks at every
   * state.
   */
  public boolean isDeletedMostRecentInSelectedState() throws UnableToFindStateInDateError;

  public boolean isDeleted();
}
