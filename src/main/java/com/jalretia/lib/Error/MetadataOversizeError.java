/*
 * Metadata-save error using METADATA_OVERSIZE that passes the item id and size string up
 * unchanged.
 */
package com.jalretia.lib.Error;

public class MetadataOversizeError extends UnableToSaveMetadataOnMailboxError
{
  public MetadataOversizeError(int id, String size)
  {
    super(ErrorCode.METADATA_OVERSIZE, id, size);
  }
}
