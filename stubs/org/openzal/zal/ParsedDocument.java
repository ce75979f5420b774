// Stand-in for the host mail server's API (org.openzal.zal): the content and description of a document to store.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ParsedDocument
{
  @NotNull private final byte[] mContent;
  @NotNull private final String mFilename;
  @NotNull private final String mContentType;
  private final long mCreatedDate;
  @Nullable private final String mCreator;
  @Nullable private final String mDescription;

  /**
   * Reads the whole stream (and closes it).
   */
  public ParsedDocument(@NotNull InputStream in, @NotNull String filename, @Nullable String contentType,
                        long createdDate, @Nullable String creator, @Nullable String description) throws IOException
  {
    try
    {
      mContent = Item.readAll(in);
    }
    finally
    {
      in.close();
    }
    mFilename = filename;
    mContentType = contentType == null ? "application/octet-stream" : contentType;
    mCreatedDate = createdDate;
    mCreator = creator;
    mDescription = description;
  }

  @NotNull
  public InputStream getContentStream()
  {
    return new ByteArrayInputStream(mContent);
  }

  @NotNull
  public byte[] getContent()
  {
    return mContent;
  }

  public long getSize()
  {
    return mContent.length;
  }

  @NotNull
  public String getFilename()
  {
    return mFilename;
  }

  @NotNull
  public String getContentType()
  {
    return mContentType;
  }

  public long getCreatedDate()
  {
    return mCreatedDate;
  }

  @Nullable
  public String getCreator()
  {
    return mCreator;
  }

  @Nullable
  public String getDescription()
  {
    return mDescription;
  }
}
