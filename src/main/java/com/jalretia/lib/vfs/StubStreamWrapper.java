/*
 * A StreamWrapper that applies no decoration: both methods return the given reader or writer
 * itself.
 */
package com.jalretia.lib.vfs;

public class StubStreamWrapper implements StreamWrapper {

  @Override
  public FileStreamReader wrap(FileStreamReader fileStreamReader) {
    return fileStreamReader;
  }

  @Override
  public FileStreamWriter wrap(FileStreamWriter fileStreamWriter) {
    return fileStreamWriter;
  }
}
