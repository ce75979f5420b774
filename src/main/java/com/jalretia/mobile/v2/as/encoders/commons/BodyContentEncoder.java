/*
 * Contract for writing message body content, taken either from a ready string or from a
 * ContentProvider, shaped by the client's BodyPreference and tied to a message id.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.utils.ContentProvider;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreference;

import java.io.IOException;

public interface BodyContentEncoder
{
  void encodePlainOrHtml(AsWriter asWriter, String content, String messageId, BodyPreference parseBodyPreferences) throws IOException;

  void encodeContentProvider(AsWriter asWriter, ContentProvider contentProvider, String messageId, BodyPreference preference) throws IOException;
}
