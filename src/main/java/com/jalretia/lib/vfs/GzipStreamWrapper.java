/*
 * A StreamWrapper that adds gzip handling in both directions: readers are wrapped in
 * GzipStreamReader and writers in GzipStreamWriter.
 */
package com.jalretia.lib.vfs;

public class GzipStreamWrapper implements StreamWrapper
{
  @Override
  public FileStreamReader wrap(FileStreamReader fileStreamReader)
  {
    return new GzipStreamReader(fileStreamReader);
  }

  @Override
  public FileStreamWriter wrap(FileStreamWriter fileStreamWriter)
  {
    return new GzipStreamWriter(fileStreamWriter);
  }
}
