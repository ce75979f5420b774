/*
 * Guice assisted-injection factory that builds a MimeCalendarExtractor for a given message.
 */
package com.jalretia.mobile.v2.engine.mime;

import com.google.inject.assistedinject.Assisted;

import javax.mail.internet.MimeMessage;

public interface MimeCalendarExtractorFactory
{
  MimeCalendarExtractor create (@Assisted MimeMessage message);
}
