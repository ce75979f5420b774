// Stand-in for the host mail server's API (org.openzal.zal): writes the host's redolog (live file, checkpoints, rollover).
package org.openzal.zal.redolog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.redolog.op.RedoableOp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The live file starts with a header of HEADER_LENGTH bytes ("ZALREDOHDR", long sequence, long
 * creation time, zero padding), followed by entries (see RedoableOp). log() appends an operation
 * entry and its commit entry in one write. A checkpoint entry (no transaction stays open, since
 * every operation commits at once) ends the file, which is then moved to the archive as
 * redo-&lt;sequence&gt;.log and replaced by a new live file with the next sequence. This happens on
 * checkpointRedoLogManager(), when the file outgrows RedoConfig.maxLogSize(), and when the host starts
 * with a live file that already holds entries.
 */
public class RedoLogManager
{
  public static final int    HEADER_LENGTH = 512;
  public static final String HEADER_MAGIC = "ZALREDOHDR";

  /**
   * Writes an operation's payload, laid out as the readers of its op code expect.
   */
  public interface Payload
  {
    void write(DataOutputStream out) throws IOException;
  }

  /**
   * The writer of the live file.
   */
  public static class LogWriter
  {
    private volatile long mLastLogTime = 0;

    /**
     * When an entry was last written (ms); grows with every write.
     */
    public long getLastLogTime()
    {
      return mLastLogTime;
    }

    private void logged()
    {
      mLastLogTime = Math.max(System.currentTimeMillis(), mLastLogTime + 1);
    }
  }

  private static RedoLogManager sInstance = null;

  private final RedoConfig mConfig;
  private final LogWriter  mWriter = new LogWriter();
  private final int        mTxnTime = (int) (System.currentTimeMillis() / 1000);
  private int              mTxnCounter = 0;
  private long             mSequence;
  private int              mSerial = 0;
  @Nullable private FileOutputStream mOut = null;
  private long             mLength;

  @NotNull
  static synchronized RedoLogManager getInstance()
  {
    if (sInstance == null)
    {
      sInstance = new RedoLogManager(new RedoConfig());
    }
    return sInstance;
  }

  private RedoLogManager(@NotNull RedoConfig config)
  {
    mConfig = config;
    try
    {
      open();
    }
    catch (IOException e)
    {
      throw new ZimbraException("cannot open the redolog " + config.redoLogPath() + ": " + e.getMessage(), e);
    }
  }

  /**
   * Null while the live file is not open.
   */
  @Nullable
  public synchronized LogWriter getCurrentLogWriter()
  {
    return mOut == null ? null : mWriter;
  }

  public synchronized long getCurrentLogSequence()
  {
    return mSequence;
  }

  /**
   * Logs one committed operation of the mailbox.
   */
  public synchronized void log(int opCode, long mailboxId, @NotNull Payload payload)
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      payload.write(out);
      out.flush();
      TransactionId txn = new TransactionId(mTxnTime, ++mTxnCounter);
      long now = System.currentTimeMillis();
      ByteArrayOutputStream entries = new ByteArrayOutputStream();
      entries.write(RedoableOp.serializeEntry(opCode, now, ++mSerial, txn, mailboxId, bytes.toByteArray()));
      // In Zimbra an operation's entry and its commit are written at separate times, and a
      // transaction may abort instead of committing; this stub always writes the commit right
      // behind the operation, in the same write.
      entries.write(RedoableOp.serializeEntry(RedoableOp.OP_COMMIT_TXN, now, ++mSerial, txn, mailboxId, new byte[0]));
      append(entries.toByteArray());
      if (mLength >= mConfig.maxLogSize())
      {
        rollover();
      }
    }
    catch (IOException e)
    {
      throw new ZimbraException("cannot write the redolog: " + e.getMessage(), e);
    }
  }

  /**
   * Writes a checkpoint and rolls the live file over.
   */
  public synchronized void checkpointRedoLogManager()
  {
    try
    {
      rollover();
    }
    catch (IOException e)
    {
      throw new ZimbraException("cannot checkpoint the redolog: " + e.getMessage(), e);
    }
  }

  // ---- file handling ----

  private void open() throws IOException
  {
    File live = new File(mConfig.redoLogPath());
    File dir = live.getParentFile();
    if (!dir.isDirectory() && !dir.mkdirs())
    {
      throw new IOException("cannot create " + dir);
    }
    if (live.isFile() && live.length() >= HEADER_LENGTH)
    {
      mSequence = readSequence(live);
      mOut = new FileOutputStream(live, true);
      mLength = live.length();
      if (mLength > HEADER_LENGTH)
      {
        rollover();
      }
      return;
    }
    mSequence = nextArchivedSequence();
    createLive(live);
  }

  private static long readSequence(File live) throws IOException
  {
    DataInputStream in = new DataInputStream(new FileInputStream(live));
    try
    {
      byte[] magic = new byte[HEADER_MAGIC.length()];
      in.readFully(magic);
      if (!HEADER_MAGIC.equals(new String(magic, "US-ASCII")))
      {
        throw new IOException(live + " is not a redolog");
      }
      return in.readLong();
    }
    finally
    {
      in.close();
    }
  }

  private long nextArchivedSequence()
  {
    long next = 0;
    String[] names = new File(mConfig.archivePath()).list();
    if (names != null)
    {
      for (String name : names)
      {
        if (name.startsWith("redo-") && name.endsWith(".log"))
        {
          try
          {
            next = Math.max(next, Long.parseLong(name.substring(5, name.length() - 4)) + 1);
          }
          catch (NumberFormatException ignored)
          {
          }
        }
      }
    }
    return next;
  }

  private void createLive(File live) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(HEADER_LENGTH);
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeBytes(HEADER_MAGIC);
    out.writeLong(mSequence);
    out.writeLong(System.currentTimeMillis());
    out.flush();
    byte[] header = new byte[HEADER_LENGTH];
    System.arraycopy(bytes.toByteArray(), 0, header, 0, bytes.size());
    mOut = new FileOutputStream(live, false);
    mOut.write(header);
    mOut.flush();
    mLength = HEADER_LENGTH;
  }

  private void append(byte[] bytes) throws IOException
  {
    if (mOut == null)
    {
      throw new IOException("the redolog is not open");
    }
    mOut.write(bytes);
    mOut.flush();
    mLength += bytes.length;
    mWriter.logged();
  }

  private void rollover() throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(0);
    out.flush();
    TransactionId txn = new TransactionId(mTxnTime, ++mTxnCounter);
    append(RedoableOp.serializeEntry(RedoableOp.OP_CHECKPOINT, System.currentTimeMillis(), ++mSerial, txn, 0L,
      bytes.toByteArray()));
    if (mOut != null)
    {
      mOut.close();
      mOut = null;
    }
    File live = new File(mConfig.redoLogPath());
    File archive = new File(mConfig.archivePath());
    if (!archive.isDirectory() && !archive.mkdirs())
    {
      throw new IOException("cannot create " + archive);
    }
    File archived = new File(archive, "redo-" + mSequence + ".log");
    if (!live.renameTo(archived))
    {
      throw new IOException("cannot move " + live + " to " + archived);
    }
    mSequence++;
    mSerial = 0;
    createLive(live);
  }
}
