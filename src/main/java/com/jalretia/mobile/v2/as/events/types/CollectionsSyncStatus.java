/*
 * Pairs each folder-operation result with the status number written to the device.
 */
package com.jalretia.mobile.v2.as.events.types;

/**
 * Status of a FolderSync, FolderCreate, FolderUpdate or FolderDelete response.
 */
public enum CollectionsSyncStatus
{
  Success(1),
  AlreadyExist(2),
  SpecialSystemFolder(3),
  FolderNotFound(4),
  ParentNotFound(5),
  ServerError(6),
  InvalidSynchronization(9),
  MalformedRequest(10),
  NeedProvisioningInvalid(142);

  /**
   * Status numbers are not consecutive (6, then 9, then 142), so use getCode and never ordinal()
   * as the wire value.
   */
  private final int mCode;

  CollectionsSyncStatus(int code)
  {
    mCode = code;
  }

  public int getCode()
  {
    return mCode;
  }
}
