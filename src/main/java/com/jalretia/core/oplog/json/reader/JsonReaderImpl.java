/*
 * Reads a file of newline-terminated JSON objects into memory and returns them as an iterator, in
 * file order or reversed. assertStream opens the file on the first read, and it stays open across
 * reads. Each read rewinds and parses the whole file again, so every iterator is a snapshot of the
 * file at that moment. close releases the handle and clears the field, so a later read reopens the
 * file.
 */
package com.jalretia.core.oplog.json.reader;

import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.utils.ReverseListIterator;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.openzal.zal.Utils;

public class JsonReaderImpl implements JsonReader
{
  private final File              mFile;
  /**
   * Null until the first read, and null again after close.
   */
  private       RandomAccessFile  mRandomAccessFile;

  public JsonReaderImpl(File file) {
    mRandomAccessFile = null;

    mFile = file;
  }

  private List<JSONObject> getAllJsonEntries() throws IOException {

    byte[]                       buff = new byte[4096];
    StringBuffer                 sb = new StringBuffer(4096);
    List<JSONObject>             list = new LinkedList<JSONObject>();

    assertStream();
    // Rewinding makes every call return the entire file, not only what was appended since the last
    // read.
    mRandomAccessFile.seek(0);
    while(true)
    {
      int read = mRandomAccessFile.read(buff);
      if (read==-1) {
        break;
      }

      sb.append(new String(buff, 0, read, "UTF-8"));
      for (int buffIdx=0; buffIdx<read; buffIdx++)
      {
        // A newline ends one entry: the buffered text, which begins at the start of the current
        // line, is parsed. A line that fails to parse is logged at debug level and skipped. Text
        // after the last newline is never parsed, so an unterminated final line is not returned.
        if (buff[buffIdx]=='\n')
        {
          try
          {
            JSONObject obj = JSONObject.fromString(sb.toString());
            list.add(obj);
            sb.setLength(0);
            sb.append(new String(buff, buffIdx + 1, read - buffIdx - 1, "UTF-8"));
          } catch (JSONException e) {
            ZELog.core.debug("Unable to read json: "+ Utils.exceptionToString(e));
            sb.setLength(0);
            sb.append(new String(buff, buffIdx + 1, read - buffIdx - 1, "UTF-8"));
          }
        }
      }
    }

    return list;
  }

  private void assertStream() throws IOException {
    if (mRandomAccessFile==null) {
      // Mode "rwd" opens the file for reading and writing, and creates it if it does not exist.
      mRandomAccessFile = new RandomAccessFile(mFile, "rwd");
    }
  }

  @Override
  public Iterator<JSONObject> readForward() throws IOException {
    return getAllJsonEntries().iterator();
  }

  @Override
  public Iterator<JSONObject> readBackward() throws IOException {
    List<JSONObject> jsonObjects = getAllJsonEntries();
    // The list iterator starts past the last element, so the wrapper can walk from the newest
    // entry back to the oldest.
    return new ReverseListIterator<JSONObject>(jsonObjects.listIterator(jsonObjects.size()));
  }

  @Override
  public void close() {
    IOUtils.closeQuietly(mRandomAccessFile);
    mRandomAccessFile = null;
  }
}
