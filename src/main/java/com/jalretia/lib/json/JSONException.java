/*
 * Unchecked exception for JSON parse and access errors. The three-argument form also keeps the
 * entry id and file path so callers can test hasEntryId and hasFilePath and name the file. The
 * other forms leave both null.
 */
package com.jalretia.lib.json;

import com.jalretia.lib.vfs.AbsolutePath;

import org.jetbrains.annotations.Nullable;

/**
 * Raised when JSON text cannot be parsed or a value is missing or of the wrong type. It may name
 * the backup entry and the file the broken JSON came from, so a report can point at that file.
 */
public class JSONException extends RuntimeException
{
  @Nullable private final String       mEntryId;
  @Nullable private final AbsolutePath mFilePath;

  public JSONException(String message)
  {
    super(message);
    mEntryId = null;
    mFilePath = null;
  }

  public JSONException(Throwable cause)
  {
    // The message comes from the cause, or is null when the cause is null.
    super(cause == null ? null : cause.getMessage(), cause);
    mEntryId = null;
    mFilePath = null;
  }

  public JSONException(String entryId, AbsolutePath filePath, Throwable cause)
  {
    // For example, entry "e1" with cause message "bad token" gives "Invalid JSON in <path> (entry
    // e1): bad token". A null cause leaves off the colon and everything after it.
    super("Invalid JSON in " + filePath + " (entry " + entryId + ")"
            + (cause == null ? "" : ": " + cause.getMessage()), cause);
    mEntryId = entryId;
    mFilePath = filePath;
  }

  public boolean hasEntryId()
  {
    return mEntryId != null;
  }

  @Nullable
  public String getEntryId()
  {
    return mEntryId;
  }

  public boolean hasFilePath()
  {
    return mFilePath != null;
  }

  @Nullable
  public AbsolutePath getFilePath()
  {
    return mFilePath;
  }
}
