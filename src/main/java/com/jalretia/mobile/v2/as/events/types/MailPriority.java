/*
 * Three levels, lowest first, so ordinal order follows importance.
 */
package com.jalretia.mobile.v2.as.events.types;

/**
 * Importance of a mail.
 */
public enum MailPriority
{
  LOW,
  NORMAL,
  HIGH
}
