/*
 * Built like CoherencyCheckFileEndsWithDelButIsNotDeleted: code INVALID_BACKUP_ACCOUNT_METADATA,
 * with the id and a fixed reason stored as details for getMessage and toJSON, and the id kept for
 * getId.
 */
package com.jalretia.lib.Error;

/**
 * A backup metadata state of the entry has no "type" field. The id is an item id
 * ("accountId/itemId").
 */
public class TypeNotFoundInMetadataException extends CoherencyCheckException
{
  private final String mId;

  public TypeNotFoundInMetadataException(String id)
  {
    super(ErrorCode.INVALID_BACKUP_ACCOUNT_METADATA);
    setDetail("id", id);
    setDetail("reason", "type not found in metadata");
    mId = id;
  }

  public String getId()
  {
    return mId;
  }
}
