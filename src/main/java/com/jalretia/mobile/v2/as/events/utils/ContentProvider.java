/*
 * Two-method source of content: getContent gives the stream and getContentSize gives its length as
 * a long.
 */
package com.jalretia.mobile.v2.as.events.utils;

import java.io.InputStream;

/**
 * Gives the content of a body or attachment to write in a response, and its size.
 */
public interface ContentProvider
{
  InputStream getContent();

  long getContentSize();
}
