/*
 * Signals a file that could not be read or written, carrying its name as the "filename" detail.
 */
package com.jalretia.lib.Error;

public class UnableToReadWriteFileError extends ZxError
{
  public UnableToReadWriteFileError(String fileName)
  {
    super(ErrorCode.UNABLE_TO_READ_WRITE_FILE);
    setDetail("filename", fileName);
  }
}
