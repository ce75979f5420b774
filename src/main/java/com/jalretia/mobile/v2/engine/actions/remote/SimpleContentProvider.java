/*
 * Wraps a byte array as a ContentProvider that Jackson serializes through the "content" property
 * alone; size and stream are derived from the array and kept out of the JSON.
 */
package com.jalretia.mobile.v2.engine.actions.remote;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.events.utils.ContentProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class SimpleContentProvider implements ContentProvider
{
  /**
   * Held as given, not copied, so later changes to the caller's array show through here.
   */
  private final byte[] mContent;

  @JsonCreator
  public SimpleContentProvider(@JsonProperty("content") final byte[] content)
  {
    mContent = content;
  }

  @JsonGetter("content")
  public byte[] getRawContent()
  {
    return mContent;
  }

  @Override
  @JsonIgnore
  public long getContentSize()
  {
    return mContent.length;
  }

  @Override
  @JsonIgnore
  public InputStream getContent()
  {
    // Each call returns a fresh stream positioned at the start, so the content can be read more
    // than once.
    return new ByteArrayInputStream(mContent);
  }

}
