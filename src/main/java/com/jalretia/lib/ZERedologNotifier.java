/*
 * Runs as a background service that follows the redolog as it is written and passes completed
 * transactions to registered handlers. run waits until a RedoLogManager exists, then loops. Each
 * time a relink is needed it links the live redolog to a per-sequence .zetmp file. When the
 * writer's last log time has advanced and a handler is registered, it reads operations one by one
 * from that link. Start markers are buffered in mOpMap by transaction id; the matching end marker
 * sends the buffered start operation to every handler. A checkpoint drops buffered transactions it
 * no longer lists and forces a relink, and a static per-mailbox lock count lets callers exclude
 * mailboxes from monitoring.
 */
package com.jalretia.lib;

import com.google.inject.Singleton;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.LogContext;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.services.ThreadService;
import com.jalretia.utils.PackageVendor;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.openzal.zal.Utils;
import org.openzal.zal.lib.ZalIOUtils;
import org.openzal.zal.redolog.RedoConfig;
import org.openzal.zal.redolog.RedoLogInput;
import org.openzal.zal.redolog.RedoLogManager;
import org.openzal.zal.redolog.RedoLogProvider;
import org.openzal.zal.redolog.Redolog;
import org.openzal.zal.redolog.TransactionId;
import org.openzal.zal.redolog.op.Checkpoint;
import org.openzal.zal.redolog.op.RedoableOp;

@Singleton
public class ZERedologNotifier extends ThreadService
{
  @Override
  public String getLoggerName()
  {
    return mPackageVendor.prefixName(" Real Time Notifier");
  }

  /**
   * Pairs a deserialized operation with its own read-only file and an input positioned just after
   * the operation header, so handlers can read the payload. close nulls the file, so
   * getFilePointer and seek must not be called after it.
   */
  public static class MyRedoOp
  {
    private RedoableOp mOp;
    private RedoLogInput mRedologInput;
    private RandomAccessFile mRam;

    public MyRedoOp(RedoableOp op,RedoLogInput redologInput,RandomAccessFile ram) throws Exception
    {
      mOp = op;
      mRedologInput = redologInput;
      mRam = ram;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
      // Refused, so no copy can share the same open file.
      throw new CloneNotSupportedException();
    }

    public RedoableOp getOp()
    {
      return mOp;
    }

    public RedoLogInput getInput()
    {
      return mRedologInput;
    }

    /**
     * A second call does nothing, because mRam is checked and then set to null.
     */
    public void close() throws IOException
    {
      if(mRam != null)
        mRam.close();
      mRam = null;
      mOp = null;
      mRedologInput = null;
    }

    public long getFilePointer() throws IOException
    {
      return mRam.getFilePointer();
    }

    public void seek(long pos) throws IOException
    {
      mRam.seek(pos);
    }

    public String toString()
    {
      return Redolog.toString(mOp);
    }

    @Override
    protected void finalize()
    {
      try
      {
        super.finalize();
        if(mRam != null)
        {
          ZELog.core.warn("MyRedoOp.finalize() is closing a file!: " + mOp);
          mRam.close();
        }
      }
      catch(Throwable e){}
    }
  }

  /**
   * Offset where reading starts in a freshly linked file; the bytes before it are never
   * deserialized.
   */
  private final static long HEADER_LEN = 512;
  /**
   * Pending start operations keyed by transaction id, kept in insertion order; each value owns an
   * open file until it is removed and closed.
   */
  private final LinkedHashMap<TransactionId, MyRedoOp> mOpMap;
  /**
   * Guarded by synchronizing on the set itself wherever it is read or changed.
   */
  private final HashSet<ZERedologHandler> mHandlerList;
  private final RedoConfig mRedoLogConfig;

  /**
   * Used in the name of the next .zetmp link and refreshed from the manager right after each link.
   */
  private long mCurrentSequence;
  /**
   * Byte offset of the next operation to deserialize in the linked file; it starts at HEADER_LEN
   * and moves past each operation read or skipped.
   */
  private long mNextOpPosition;
  /**
   * True at start and after each checkpoint, which makes the next loop in run relink the file.
   */
  private boolean mNeedReload = true;
  private String mCurrentRedoPath = null;
  private RandomAccessFile mFileHandler = null;
  private final PackageVendor mPackageVendor;

  private RedoLogManager mRedologManager;
  /**
   * The writer's last log time already processed; reset to 0 on relink so the next loop reads
   * again.
   */
  private long mLastLogTime;

  public ZERedologNotifier()
  {
    mOpMap = new LinkedHashMap<TransactionId, MyRedoOp>();
    mHandlerList = new HashSet<ZERedologHandler>();
    mRedoLogConfig = new RedoConfig();
    mPackageVendor = PackageVendor.sInstance;
  }

  public void addHandler(ZERedologHandler handler)
  {
    synchronized(mHandlerList)
    {
      mHandlerList.add(handler);
    }
  }

  public void removeHandler(ZERedologHandler handler)
  {
    synchronized(mHandlerList)
    {
      mHandlerList.remove(handler);
    }
  }

  private boolean needRedologReload()
  {
    if(mFileHandler == null)
      return true;
    if(mNeedReload)
      return true;
    return false;
  }

  /**
   * With a link already open, closes it and deletes its .zetmp file; on the first call it instead
   * removes every .zetmp left in the redolog directory. It then links the live redolog to
   * redolog-<sequence>.zetmp in the same directory, e.g. sequence 7 gives .../redolog-7.zetmp, and
   * opens that link read-only.
   */
  private void reloadRedologFile() throws Exception
  {
    String srcRedologPath = mRedoLogConfig.redoLogPath();
    // delete old RedoLog file
    if(mFileHandler != null)
    {
      ZELog.core.info("closing redolog sequence: " + mCurrentRedoPath);
      mFileHandler.close();
      mFileHandler = null;
      File oldTmpRedologFile = new File(mCurrentRedoPath);
      oldTmpRedologFile.delete();
    }
    else
    {
      // remove old files
       File folderFile = (new File(srcRedologPath)).getParentFile();
      // list returns null when the folder cannot be listed, in which case nothing is removed.
      String [] fileList = folderFile.list();
      if (fileList != null)
        for(int n=0; n < fileList.length; n++)
        {
          if (fileList[n].endsWith(".zetmp"))
          {
            ZELog.core.info("Removing redolog tmp: " + fileList[n]);
            (new File(folderFile, fileList[n])).delete();
          }
        }
    }

    // link real redolog file
    ZELog.core.info("opening redolog sequence: " + mCurrentSequence);
    String parentDir = (new File(srcRedologPath)).getParent();
    String dstRedologPath = parentDir + "/redolog-" + mCurrentSequence + ".zetmp";
    File srcFile = new File(srcRedologPath);
    File dstFile = new File(dstRedologPath);

    //just to be safe remove the file which should already have been cleaned above
    if(dstFile.exists())
    {
      dstFile.delete();
    }

    ZalIOUtils.link(srcFile.getAbsolutePath(), dstFile.getAbsolutePath());

    mFileHandler = new RandomAccessFile(dstRedologPath, "r");
    mCurrentRedoPath = dstRedologPath;
    // Reading restarts at HEADER_LEN with mLastLogTime set to 0, so the next pass of run reads the
    // new link from its start.
    mNextOpPosition = HEADER_LEN;
    mCurrentSequence = mRedologManager.getCurrentLogSequence();
    mLastLogTime = 0;
    mNeedReload = false;
  }

  /**
   * Lock counts per mailbox, shared by all instances; a mailbox is excluded while its count is
   * above zero, so nested locks need as many unlocks, e.g. two locks and one unlock leave a count
   * of 1, still locked.
   */
  private final static HashMap<Long, Integer> mLockedMailboxList = new HashMap<Long, Integer>();

  public static void lockMailboxMonitoring(long mboxId)
  {
    synchronized(mLockedMailboxList)
    {
      int nlock = 0;
      if(mLockedMailboxList.containsKey(mboxId))
        nlock = mLockedMailboxList.get(mboxId);
      mLockedMailboxList.put(mboxId, nlock + 1);
    }
  }

  public static void unlockMailboxMonitoring(long mboxId)
  {
    synchronized(mLockedMailboxList)
    {
      if(mLockedMailboxList.containsKey(mboxId) == false)
      {
        ZELog.core.debug("Redolog Notifier: unlocked invalid mailboxId:" + mboxId);
        return;
      }
      int nlock = mLockedMailboxList.get(mboxId);
      // The count is decremented without a floor: one lock followed by two unlocks gives -1, and a
      // later lock brings it only to 0, which is not locked.
      mLockedMailboxList.put(mboxId, nlock - 1);
    }
  }

  static boolean isMailboxLocked(long mboxId)
  {
    synchronized(mLockedMailboxList)
    {
      if(mLockedMailboxList.containsKey(mboxId) &&
         mLockedMailboxList.get(mboxId) > 0)
        return true;
      return false;
    }
  }

  @Override
  public void run()
  {
    // A frozen log context named after the notifier wraps the whole loop and is ended in the
    // finally block.
    LogContext logContext = CurrentLogContext.begin();
    logContext.setLoggerName(getLoggerName());
    logContext.freeze();
    try
    {
      // Is redolog enabled?
      RedoLogProvider redologProvider = new RedoLogProvider();

      // Polls every 2 seconds until the provider returns a manager; if the service stops first,
      // the loop exits with mRedologManager possibly still null.
      while(!isStopped())
      {
        mRedologManager = redologProvider.getRedoLogManager();
        if(mRedologManager != null)
          break;
        try
        {
          Thread.sleep(2000);
        }
        catch (Exception ex) {}
      }
      // Redolog is enabled
      ZELog.core.info("Started");
      while(!isStopped()){
        if(needRedologReload())
        {
          //check for new sequence number or if we have never loaded the redolog file
          try
          {
            // On failure the loop waits 10 seconds and tries the relink again before reading
            // anything.
            reloadRedologFile();
          }
          catch(Exception e)
          {
            ZELog.core.err("Exception: " + Utils.exceptionToString(e));
            //wait a while before next try
            try
            {
              Thread.sleep(1000 * 10);
            }
            catch (Exception ex) {}
            continue;
          }
        }

        //is the redolog enabled?
        while(mRedologManager.getCurrentLogWriter() == null)
        {
          // Waits in 10-second steps while there is no log writer; only an interrupted sleep while
          // stopped leaves the loop early.
          try
          {
            Thread.sleep(1000 * 10);
          }
          catch (Exception ex) {if (isStopped()) break; }
        }

        //now we definitly have a logfile valid and a running redolog.
        //now starting reading from the log operation
        try
        {
          long logTime = 0;
          // A pass runs only when the writer's last log time is newer than the stored value, e.g.
          // stored 100 and writer at 105 triggers a pass, after which 105 is stored.
          if(!isStopped() && (logTime = mRedologManager.getCurrentLogWriter().getLastLogTime()) > mLastLogTime)
          {
            boolean hasListener = false;
            synchronized(mHandlerList)
            {
              // With no handler registered nothing is read, but the read position stays where it
              // was, so those operations are read on a later pass once the log time moves again.
              hasListener = !mHandlerList.isEmpty();
            }
            // Reads until readNextOp returns null, meaning it reached the end of the file or hit a
            // header mismatch.
            while(!isStopped() && hasListener)
            {
              MyRedoOp mop = readNextOp();
              try
              {
                if(mop != null)
                  handleOp(mop);
                else
                  break;
              }
              catch (IOException ex)
              {
                try
                {
                  // After an IOException from handleOp, waits 2 seconds, closes the operation and
                  // goes on with the next one.
                  Thread.sleep(2000);
                }
                catch (Exception e)
                {
                }
                if (mop != null)
                {
                  mop.close();
                }
              }
              catch (Exception ex)
              {
                if (mop != null)
                {
                  // Any other failure closes the operation and propagates to the outer catch,
                  // which logs it and waits 10 seconds.
                  mop.close();
                }
                throw ex;
              }
            }
            mLastLogTime = logTime;
          }
          //we can check for unread op in the log and then sleep
          try
          {
            Thread.sleep(2000);
          }
          catch (Exception e)
          {
          }
        }
        catch(Exception e)
        {
          ZELog.core.err("Exception: " + Utils.exceptionToString(e));
          //wait a while before next try
          try
          {
            Thread.sleep(1000 * 10);
          }
          catch (Exception ex) {}
        }
      }
    }
    catch(Throwable e)
    {
      ZELog.core.err("Exception: " + Utils.exceptionToString(e));
    }
    finally
    {
      CurrentLogContext.end();
    }
  }

  MyRedoOp readNextOp() throws Exception
  {
    // Returns null when the read position equals the file length or the header check fails. It
    // deserializes the operation at mNextOpPosition and records the position after it. It then
    // rewinds to the operation's start and re-reads its header through the same input, checking
    // the marker, opcode and transaction id against the deserialized op. On success it returns a
    // separate handle positioned after the header.
    RedoableOp op = null;
    RedoLogInput redologInput = null;

    //nothing new to read
    if (mFileHandler.length() == mNextOpPosition)
      return null;

    while(true)
    {
      try
      {
        //position at the next operation to read
        mFileHandler.seek(mNextOpPosition);
        long tmpPos = mFileHandler.getFilePointer();
        redologInput = new RedoLogInput(mFileHandler, mCurrentRedoPath);
        try
        {
          op = RedoableOp.deserializeOp(redologInput);
        }
        catch(EOFException ex)
        {
          // Rethrown past the sibling handlers to the outer IOException catch, which sleeps one
          // second and retries the same position, so an operation still being written is read
          // again once it is complete.
          throw ex;
        }
        catch (NullPointerException ex)
        {
          ZELog.core.info("Skipped bad redolog entry, file position: " + mFileHandler.getFilePointer());
          /*
           * Need to skip some byte to recover other new operations.
           */
          ZELog.core.debug("Nullpointer while reading redolog, current position " +
                  mFileHandler.getFilePointer() + ": " + Utils.exceptionToString(ex));
          // The scan starts wherever deserialization left the pointer, and the next attempt begins
          // at the next marker found from there.
          mNextOpPosition = findNextStartMarker(mFileHandler);
          continue;
        }
        catch(IOException ex)
        {
          ZELog.core.info("Skipped bad redolog entry, file position: " + mFileHandler.getFilePointer());
          /*
           * Need to skip some byte to recover other new operations.
           */
          ZELog.core.debug("IOException while reading redolog, current position " +
                  mFileHandler.getFilePointer() + ": " + Utils.exceptionToString(ex));
          mNextOpPosition = findNextStartMarker(mFileHandler);
          continue;
        }
        // Recorded before rewinding to tmpPos, so a header mismatch below still moves the next
        // read past this operation.
        mNextOpPosition = mFileHandler.getFilePointer();

        mFileHandler.seek(tmpPos);
        break;
      }
      catch(IOException ex)
      {
        Thread.sleep(1000);
      }
    }

    // The header is read in order: marker bytes, 4 skipped bytes, opcode, 16 skipped bytes, then a
    // transaction id; each must agree with the op just deserialized.
    byte[] tmpbuffer = new byte["ZMREDO".length()];
    redologInput.readFully(tmpbuffer, 0, tmpbuffer.length);
    String marker = new String(tmpbuffer);
    if (marker.compareTo("ZMREDO") != 0)
    {
      ZELog.core.warn("invalid marker in redolog, skipping operation");
      return null;
    }
    redologInput.skipBytes(4);

    int opcode = redologInput.readInt();
    if (opcode != Redolog.getOpCode(op))
    {
      ZELog.core.warn("error in reading redolog: opcode differs, skipping operation");
      return null;
    }

    redologInput.skipBytes(16);

    TransactionId tmpTxId = new TransactionId();
    tmpTxId.deserialize(redologInput);
    if (!tmpTxId.equals(op.getTransactionId()))
    {
      ZELog.core.warn("error in reading redolog: txId differs, skipping operation");
      return null;
    }

    long mailboxId = redologInput.skipBytes(8);

    // The new handle starts at the current input position, just after the 8 bytes skipped above.
    return createMyRedoOp(op, redologInput);
  }

  /**
   *  Skips some bytes to recover next operations in Redolog.
   *
   * @param fileHandler - redolog file
   * @return the file position of the next marker
   * @throws IOException
   */
  private long findNextStartMarker(RandomAccessFile fileHandler) throws IOException
  {
    byte[] buffer = new byte["ZMREDO".length()];
    long filepos = fileHandler.getFilePointer();
    //Byte coded buffer of the start marker
    byte[] redoMagicBuffer = "ZMREDO".getBytes("UTF-8");
    //next byte form current position
    long currentFilepos = filepos;
    try
    {
      // Compares the marker at each byte offset, advancing one byte at a time, e.g. from 1000 it
      // returns 1037 when the marker starts there. If the file ends first, readFully throws
      // EOFException. The finally block restores the original pointer in both cases.
      while(true)
      {
        fileHandler.seek(currentFilepos);
        fileHandler.readFully(buffer);
        if(Arrays.equals(redoMagicBuffer, buffer))
        {
          //Marker found
          return currentFilepos;
        }
        currentFilepos = currentFilepos + 1;
      }
    }
    finally
    {
      fileHandler.seek(filepos);
    }
  }

  public MyRedoOp createMyRedoOp(RedoableOp op, RedoLogInput redologInput) throws Exception
  {
    //We must open a separate stream because the objects returned by
    //handlers may ask to read more data
    RandomAccessFile ram = new RandomAccessFile(mCurrentRedoPath, "r");
    try
    {
      ram.seek(redologInput.getFilePointer());
      return new MyRedoOp(op, new RedoLogInput(ram, mCurrentRedoPath),ram);
    }
    catch(Exception ex)
    {
      // The file just opened is closed before rethrowing, so an open handle exists only when a
      // MyRedoOp is returned.
      ZELog.core.debug("Exception: " + Utils.exceptionToString(ex));
      ram.close();
      throw ex;
    }
  }

  public void handleOp(MyRedoOp mop) throws Exception
  {
    RedoableOp op = mop.getOp();
    // Dispatches on the kind of operation. Each incoming mop is either stored in mOpMap or closed
    // before returning, also when notification throws.
    if(op.isEndMarker())
    {
      // Handlers receive the buffered start operation and its payload; the end marker itself is
      // only closed.
      MyRedoOp cmop = mOpMap.remove(op.getTransactionId());
      if(cmop == null)
      {
        mop.close();
        ZELog.core.debug("Unknown transition: "
          + Redolog.toString(op));
      }
      else
      {
        try
        {
          notifyOperation(cmop);
        }
        finally
        {
          cmop.close();
          mop.close();
        }
      }
    }
    else if(op.isStartMarker())
    {
      // For a locked mailbox, any pending start for the same transaction is also dropped, and
      // nothing is buffered.
      if(isMailboxLocked(op.getMailboxId()))
      {
        // Don't monitor mailbox
        MyRedoOp oldMop = mOpMap.remove(op.getTransactionId());
        if(oldMop != null)
          oldMop.close();
        mop.close();
      }
      else
      {
        // A repeated start for the same transaction replaces the older entry, which is closed.
        MyRedoOp oldMop = mOpMap.put(op.getTransactionId(), mop);
        if(oldMop != null)
          oldMop.close();
      }
    }
    else if(op.isCheckPointOp())
    {
      //log pending operations
      Checkpoint checkpoint = op.toCheckpoint();
      // Pending transactions missing from the checkpoint's active list are closed, removed and
      // counted, e.g. pending {A, B} with active {B} drops A, warns about 1, and keeps B.
      Set txList = checkpoint.getActiveTxns();
      int numUncommitedOp = 0;
      List<TransactionId> toBeRemoved = new ArrayList<TransactionId>();
      for(MyRedoOp cmop : mOpMap.values())
      {
        TransactionId tid = cmop.getOp().getTransactionId();
        if (!txList.contains(tid))
        {
          numUncommitedOp++;
          toBeRemoved.add(tid);
          cmop.close();
        }
      }
      // Removed in a second loop because removing from the map while iterating its values would
      // throw ConcurrentModificationException.
      for(TransactionId tid : toBeRemoved)
      {
        mOpMap.remove(tid);
      }
      if (numUncommitedOp > 0)
      {
        ZELog.core.warn("Uncommited " +
          numUncommitedOp + " operations");
      }
      for(MyRedoOp openOp: mOpMap.values())
      {
        ZELog.core.debug("Still open redolog operation: "
          + openOp.toString());
      }
      // Makes the next loop in run relink the current redolog file.
      mNeedReload = true;
      mop.close();
    }
    else
    {
      ZELog.core.debug("unable to handle op: " + Redolog.toString(op));
      mop.close();
    }
  }

  public void notifyOperation(MyRedoOp mop) throws Exception
  {
    // The position is saved once and restored between handlers, so each handler reads the payload
    // from the same start. Holding the set's lock makes addHandler and removeHandler wait while
    // handlers run.
    long tmpPos = mop.getFilePointer();
    synchronized(mHandlerList)
    {
      Iterator<ZERedologHandler> it = mHandlerList.iterator();
      while(it.hasNext())
      {
        ZERedologHandler handler = it.next();
        handler.handleRedologOp(mop.getOp(), mop.getInput());
        if(it.hasNext())
          mop.seek(tmpPos);
      }
    }
  }

  @VisibleForTesting
  public void resetOperations() throws Exception {
    // Checkpoints through the manager and relinks at once, which resets the read position to
    // HEADER_LEN and mLastLogTime to 0.
    mRedologManager.checkpointRedoLogManager();
    reloadRedologFile();
  }
}
