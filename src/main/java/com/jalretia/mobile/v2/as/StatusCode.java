/*
 * The two results a mail send can report: success or an internal server error.
 */
package com.jalretia.mobile.v2.as;

/**
 * Outcome of sending a mail (SendMail, SmartReply, SmartForward).
 */
public enum StatusCode
{
  Success,
  InternalServerError
}
