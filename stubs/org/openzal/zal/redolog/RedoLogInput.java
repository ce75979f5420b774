// Stand-in for the host mail server's API (org.openzal.zal): reads redolog entries straight from the file (no buffering).
package org.openzal.zal.redolog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Values are in java.io.DataOutput form; a UTF array is an int count (-1 for null) followed by
 * that many UTF strings.
 */
public class RedoLogInput
{
  @NotNull private final RandomAccessFile mFile;
  @NotNull private final String mPath;

  public RedoLogInput(@NotNull RandomAccessFile file, @NotNull String path)
  {
    mFile = file;
    mPath = path;
  }

  @NotNull
  public String getPath()
  {
    return mPath;
  }

  public long getFilePointer() throws IOException
  {
    return mFile.getFilePointer();
  }

  public void readFully(byte[] buffer, int offset, int length) throws IOException
  {
    mFile.readFully(buffer, offset, length);
  }

  public void readFully(byte[] buffer) throws IOException
  {
    mFile.readFully(buffer);
  }

  public int skipBytes(int count) throws IOException
  {
    return mFile.skipBytes(count);
  }

  public int readInt() throws IOException
  {
    return mFile.readInt();
  }

  public long readLong() throws IOException
  {
    return mFile.readLong();
  }

  public short readShort() throws IOException
  {
    return mFile.readShort();
  }

  public byte readByte() throws IOException
  {
    return mFile.readByte();
  }

  public boolean readBoolean() throws IOException
  {
    return mFile.readBoolean();
  }

  public String readUTF() throws IOException
  {
    return mFile.readUTF();
  }

  @Nullable
  public String[] readUTFArray() throws IOException
  {
    int count = mFile.readInt();
    if (count < 0)
    {
      return null;
    }
    String[] values = new String[count];
    for (int i = 0; i < count; i++)
    {
      values[i] = mFile.readUTF();
    }
    return values;
  }
}
