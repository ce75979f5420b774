/*
 * Keeps a time-ordered JSON array of backup states in one file, plus an optional JSON object of
 * string fields in a separate stat file. Each is loaded lazily on first use by assertArray or
 * assertStat, and is written back only by flush when its dirty flag is set. createNewState derives
 * a state from the last one, and addNewState appends it. Reads such as getState and availableDates
 * walk the array from its end. move is the only call that writes immediately.
 */
package com.jalretia.backup;

import com.jalretia.lib.Error.InvalidJSONStateError;
import com.jalretia.lib.Error.InvalidOperationOnMetadataError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToCloneBackupStateError;
import com.jalretia.lib.Error.UnableToDeleteFileError;
import com.jalretia.lib.Error.UnableToReadFileError;
import com.jalretia.lib.Error.UnableToWriteFileError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.utils.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.IIOException;

import org.openzal.zal.Utils;

public class ZEBackupMetadata
{
  /**
   * Null until first loaded. States are appended in creation order, and getState's backward search
   * relies on start_date rising along the array.
   */
  private JSONArray  mArray    = null;
  private File  mFile;
  private final File        mStatFile;
  /**
   * Set only by addNewState and cleared by flush. The end_date that createNewState writes into the
   * last state reaches disk only through this flag.
   */
  private boolean mModified   = false;
  private boolean mStatModified = false;
  private JSONObject mStat     = null;

  public ZEBackupMetadata(File file,File statFile)
  {
    this.mFile     = file;
    this.mModified = false;
    this.mStat     = null;
    this.mStatFile = statFile;
    this.mStatModified = false;
  }

  private boolean useStatFile()
  {
    return this.mStatFile!=null;
  }

  /**
   * Throws InvalidOperationOnMetadataError when no stat file was given.
   */
  public String getStatField(String key,String def) throws OperationBlockingError
  {
    this.assertStat();
    return this.mStat.optString(key,def);
  }

  /**
   * Marks the stat dirty only when the value changes, so setting "a" over an existing "a" leaves
   * flush with nothing to write.
   */
  public void setStatField(String key,String value) throws OperationBlockingError
  {
    this.assertStat();
    String oldvalue = this.mStat.optString(key,null);
    if (oldvalue==null || !oldvalue.equals(value)) {
      this.mStat.put(key,value);
      this.mStatModified = true;
    }
  }

  /**
   * Writes the current array to newFile whether or not it was modified, and only then deletes the
   * old file. If the write fails, the old file and mFile stay untouched. If the delete fails,
   * newFile exists but mFile still names the old path.
   */
  public void move(File newFile) throws OperationBlockingError
  {
    this.assertArray();
    this.writeStates(newFile);
    if (this.mFile.exists()) {
      if(!this.mFile.delete()) {
        throw new UnableToDeleteFileError(mFile.getAbsolutePath());
      }
    }
    this.mFile = newFile;
  }

  private void assertStat() throws OperationBlockingError
  {
    if (!this.useStatFile()) {
      throw new InvalidOperationOnMetadataError();
    }
    if (this.mStat==null) {
      this.readStat();
    }
  }

  private void assertArray() throws OperationBlockingError
  {
    if (this.mArray==null) {
      this.readStates();
    }
  }

  public boolean hasState() throws OperationBlockingError
  {
    this.assertArray();
    return this.mArray.length()>0;
  }

  /**
   * True only when some state started at or before date.
   */
  public boolean hasState(Date date) throws OperationBlockingError
  {
    return hasState() && this.getState(date)!=null;
  }

  public JSONArray getStates() throws OperationBlockingError
  {
    this.assertArray();
    return this.mArray;
  }

  /**
   * Dates come out newest first because the loop runs from the array's end. A state lacking
   * start_date is logged and makes the whole result null.
   */
  public List<Date> availableDates() throws OperationBlockingError
  {
    this.assertArray();
    try {
      LinkedList<Date> dateList = new LinkedList<>();
      for(int n=this.mArray.length()-1;n>=0;n--) {
        JSONObject state = this.mArray.getJSONObject(n);
        dateList.add(new Date(state.getLong("start_date")));
      }
      return dateList;
    }
    catch (JSONException ex) {
      ZELog.backup.warn("availableDates: "+ Utils.exceptionToString(ex));
    }
    return null;
  }

  // Returns the newest state started at or before the given date; the last state when date is null.
  public JSONObject getState(Date date) throws OperationBlockingError
  {
    this.assertArray();
    if (this.mArray.length()==0) {
      return null;
    }

    try {
      if (date==null) {
        return this.mArray.getJSONObject(this.mArray.length()-1);
      }

      long ldate = date.getTime();
      for(int n=this.mArray.length()-1;n>=0;n--) {
        JSONObject state = this.mArray.getJSONObject(n);
        if (state.getLong("start_date")<=ldate) {
          return state;
        }
      }
      return null;
    }
    catch (JSONException ex) {
      ZELog.backup.debug("json Exception: "+ Utils.exceptionToString(ex));
    }
    return null;
  }

  /**
   * A first state without a numeric start_date is reported as InvalidJSONStateError, with the JSON
   * error as cause.
   */
  public Date getFirstDate() throws OperationBlockingError
  {
    JSONObject obj = this.getFirstState();

    try {
      return new Date(obj.getLong("start_date"));
    }
    catch (JSONException ex) {
      OperationBlockingError newEx = new InvalidJSONStateError();
      newEx.initCause(ex);
      throw newEx;
    }
  }

  private JSONObject getFirstState() throws OperationBlockingError
  {
    this.assertArray();

    if (this.mArray.length()==0) {
      return null;
    }

    return this.mArray.getJSONObject(0);
  }

  public Date getLastDate() throws OperationBlockingError
  {
    JSONObject obj = this.getLastState();

    try {
      return new Date(obj.getLong("start_date"));
    }
    catch (JSONException ex) {
      OperationBlockingError newEx = new InvalidJSONStateError();
      newEx.initCause(ex);
      throw newEx;
    }
  }

  public JSONObject getLastState() throws OperationBlockingError
  {
    this.assertArray();

    if (this.mArray.length()==0) {
      return null;
    }

    return this.mArray.getJSONObject(this.mArray.length()-1);
  }

  /**
   * The last state is copied before its end_date is set, so the copy keeps the fields as they
   * were. Both stamps share one clock reading: at ms=5000 the old state ends at 5000 and the new
   * one starts at 5000. The result is not stored until addNewState is called.
   */
  public JSONObject createNewState() throws OperationBlockingError
  {
      Long ms = System.currentTimeMillis();
      JSONObject lastState = this.getLastState();
      JSONObject newState;

      if (lastState==null) {
        newState = new JSONObject();
      } else {
        try {
          newState =  JsonUtils.cloneJSONObject(lastState);
        } catch (JSONException ex) {
          UnableToCloneBackupStateError newEx = new UnableToCloneBackupStateError();
          newEx.initCause(ex);
          throw newEx;
        }
        lastState.put("end_date", ms);
      }

      newState.put("start_date", ms);
      return newState;
  }

  public void addNewState(JSONObject newState) throws OperationBlockingError
  {
    this.assertArray();
    this.mArray.put(newState);
    this.mModified = true;
  }

  /**
   * Parent directories are created only when the destination does not exist yet. Both catch
   * branches wrap the failure in the same UnableToWriteFileError.
   */
  private void writeStates(File dstFile) throws OperationBlockingError
  {
    try {
      if (!dstFile.exists()) {
        dstFile.getParentFile().mkdirs();
      }
      JsonUtils.writeJSONArray(dstFile, this.mArray);
    }
    catch (IIOException ex) {
      OperationBlockingError newEx = new UnableToWriteFileError(dstFile.getAbsolutePath());
      newEx.initCause(ex);
      throw newEx;
    } catch (IOException ex) {
      OperationBlockingError newEx = new UnableToWriteFileError(dstFile.getAbsolutePath());
      newEx.initCause(ex);
      throw newEx;
    }
  }

  private void readStates() throws OperationBlockingError
  {
    // A missing file gives an empty list rather than an error; an unreadable file raises an error
    // so that it is not overwritten.
    if (this.mFile.exists()) {
      try {
        this.mArray = JsonUtils.readJSONArray(this.mFile);
      } catch (Exception ex) {
        ZELog.backup.warn("Unable to read file"+this.mFile.getAbsolutePath()+": "+ Utils.exceptionToString(ex));
        OperationBlockingError newEx = new UnableToReadFileError(this.mFile.getAbsolutePath());
        newEx.initCause(ex);
        throw newEx;
      }
    } else {
      this.mArray = new JSONArray();
    }
  }

  /**
   * Clears the flag only after a successful write, so a failed write stays pending for the next
   * flush.
   */
  private void writeStat() throws OperationBlockingError
  {
    try {
      if(this.mStatModified) {
        JsonUtils.writeJSONObject(mStatFile,this.mStat);
        this.mStatModified = false;
      }
    }
    catch (IOException ex) {
      OperationBlockingError newEx = new UnableToWriteFileError(mStatFile.getAbsolutePath());
      newEx.initCause(ex);
      throw newEx;
    }
  }

  /**
   * A missing stat file yields an empty object. Any read or parse failure raises
   * UnableToReadFileError rather than leaving mStat null.
   */
  private void readStat() throws OperationBlockingError
  {
    try {
      if (this.mStatFile.exists()) {
        this.mStat = JsonUtils.readJSONObject(mStatFile);
      }
      else {
        this.mStat = new JSONObject();
      }
      this.mStatModified = false;
    } catch (Exception ex) {
      OperationBlockingError newEx = new UnableToReadFileError(mStatFile.getAbsolutePath());
      newEx.initCause(ex);
      throw newEx;
    }
  }

  /**
   * The array is written before the stat. If that first write throws, the stat write is skipped
   * and both flags stay set, so a later flush retries both.
   */
  public void flush() throws OperationBlockingError
  {
    if(this.mModified) {
      this.writeStates(mFile);
      this.mModified  = false;
    }
    if(this.mStatModified) {
      this.writeStat();
      this.mStatModified = false;
    }
  }
}
