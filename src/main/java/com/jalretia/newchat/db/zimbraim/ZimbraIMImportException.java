/*
 * Import failure error with a fixed error code; the message is stored as its "message" detail.
 */
package com.jalretia.newchat.db.zimbraim;

import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.Error.ZxError;

public class ZimbraIMImportException extends ZxError
{
  public ZimbraIMImportException(String message)
  {
    super(ErrorCode.ZIMBRAIM_IMPORT_EXCEPTION);
    setDetail("message", message);
  }
}
