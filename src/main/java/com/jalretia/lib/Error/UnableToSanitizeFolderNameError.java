/*
 * Signals a folder name that could not be sanitized, keeping the raw name as the "name" detail.
 */
package com.jalretia.lib.Error;

public class UnableToSanitizeFolderNameError extends ZxError
{

  public UnableToSanitizeFolderNameError(String name)
  {
    super(ErrorCode.UNABLE_TO_SANITIZE_FOLDER_NAME);
    setDetail("name", name);
  }
}
