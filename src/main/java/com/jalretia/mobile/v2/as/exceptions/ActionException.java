/*
 * Checked and without a message, so callers must catch or declare it.
 */
package com.jalretia.mobile.v2.as.exceptions;

/**
 * An action could not be built for a parsed command.
 */
public class ActionException extends Exception
{
  public ActionException()
  {
    super();
  }
}
