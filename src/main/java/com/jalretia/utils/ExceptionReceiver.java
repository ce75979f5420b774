/*
 * Contract for gathering throwables, listing them, checking whether any arrived, and surfacing the
 * last one as an OperationBlockingError.
 */
package com.jalretia.utils;

import com.jalretia.lib.Error.OperationBlockingError;

import java.util.List;

public interface ExceptionReceiver
{
  boolean receiveException(Throwable throwable);


  List<Throwable> getExceptionList();

  void getLastException() throws OperationBlockingError;

  boolean hasExceptions();

}
