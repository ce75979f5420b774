// Stand-in for the host mail server's API (org.openzal.zal): one redolog entry, read back from the file.
package org.openzal.zal.redolog.op;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.Version;
import org.openzal.zal.redolog.RedoLogInput;
import org.openzal.zal.redolog.TransactionId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Entry layout (big-endian, as java.io.DataOutput writes it):
 * "ZMREDO" (6 bytes), short major + short minor version, int op code, long timestamp (ms),
 * int entry serial, int payload length, transaction id (int time, int counter), long mailbox id,
 * payload (payload length bytes, laid out per op code).
 * An operation is an entry of its op code (a start marker) followed by a COMMIT entry of the same
 * transaction (the end marker); a CHECKPOINT entry lists the transactions still open and ends a file.
 */
public class RedoableOp
{
  public static final String MAGIC = "ZMREDO";
  public static final short  VERSION_MAJOR = 1;
  public static final short  VERSION_MINOR = 42;
  public static final int    MAX_PAYLOAD = 64 * 1024 * 1024;

  public static final int OP_CHECKPOINT = 1;
  public static final int OP_COMMIT_TXN = 2;
  public static final int OP_ABORT_TXN = 3;
  public static final int OP_CREATE_MAILBOX = 7;
  public static final int OP_DELETE_MAILBOX = 8;
  public static final int OP_CREATE_TAG = 14;
  public static final int OP_CREATE_FOLDER_PATH = 23;
  public static final int OP_CREATE_MESSAGE = 27;
  public static final int OP_CREATE_MESSAGE_IN_DRAFT = 28;
  public static final int OP_CREATE_MESSAGE_COPY = 63;
  public static final int OP_CREATE_MESSAGE_IMPORT = 64;

  private final int           mOpCode;
  private final Version       mVersion;
  private final long          mTimestamp;
  private final int           mSerial;
  private final TransactionId mTransactionId;
  private final long          mMailboxId;
  @NotNull private final byte[] mPayload;

  protected RedoableOp(int opCode, Version version, long timestamp, int serial, TransactionId transactionId,
    long mailboxId, @NotNull byte[] payload)
  {
    mOpCode = opCode;
    mVersion = version;
    mTimestamp = timestamp;
    mSerial = serial;
    mTransactionId = transactionId;
    mMailboxId = mailboxId;
    mPayload = payload;
  }

  /**
   * Reads one whole entry; the input is left just after it. EOFException when the entry is not
   * complete, IOException when the bytes are no entry.
   */
  @NotNull
  public static RedoableOp deserializeOp(@NotNull RedoLogInput in) throws IOException
  {
    byte[] magic = new byte[MAGIC.length()];
    in.readFully(magic, 0, magic.length);
    if (!MAGIC.equals(new String(magic, "US-ASCII")))
    {
      throw new IOException("no redolog entry at " + (in.getFilePointer() - magic.length));
    }
    short major = in.readShort();
    short minor = in.readShort();
    int opCode = in.readInt();
    long timestamp = in.readLong();
    int serial = in.readInt();
    int length = in.readInt();
    if (length < 0 || length > MAX_PAYLOAD)
    {
      throw new IOException("bad redolog payload length " + length);
    }
    TransactionId txnId = new TransactionId();
    txnId.deserialize(in);
    long mailboxId = in.readLong();
    byte[] payload = new byte[length];
    in.readFully(payload, 0, length);
    return create(opCode, new Version(major, minor), timestamp, serial, txnId, mailboxId, payload);
  }

  @NotNull
  static RedoableOp create(int opCode, Version version, long timestamp, int serial, TransactionId txnId, long mailboxId,
    byte[] payload)
  {
    switch (opCode)
    {
      case OP_CHECKPOINT:
        return new Checkpoint(version, timestamp, serial, txnId, mailboxId, payload);
      case OP_CREATE_TAG:
        return new CreateTag(version, timestamp, serial, txnId, mailboxId, payload);
      case OP_CREATE_FOLDER_PATH:
        return new CreateFolderPath(version, timestamp, serial, txnId, mailboxId, payload);
      case OP_CREATE_MESSAGE:
      case OP_CREATE_MESSAGE_IN_DRAFT:
      case OP_CREATE_MESSAGE_COPY:
      case OP_CREATE_MESSAGE_IMPORT:
        return new CreateMessage(opCode, version, timestamp, serial, txnId, mailboxId, payload);
      default:
        return new RedoableOp(opCode, version, timestamp, serial, txnId, mailboxId, payload);
    }
  }

  /**
   * The bytes of one entry (the writer's side of deserializeOp).
   */
  @NotNull
  public static byte[] serializeEntry(int opCode, long timestamp, int serial, @NotNull TransactionId txnId,
    long mailboxId, @NotNull byte[] payload) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(48 + payload.length);
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeBytes(MAGIC);
    out.writeShort(VERSION_MAJOR);
    out.writeShort(VERSION_MINOR);
    out.writeInt(opCode);
    out.writeLong(timestamp);
    out.writeInt(serial);
    out.writeInt(payload.length);
    txnId.serialize(out);
    out.writeLong(mailboxId);
    out.write(payload);
    out.flush();
    return bytes.toByteArray();
  }

  public int getOpCode()
  {
    return mOpCode;
  }

  @NotNull
  public String getOpClassName()
  {
    switch (mOpCode)
    {
      case OP_COMMIT_TXN:
        return "CommitTxn";
      case OP_ABORT_TXN:
        return "AbortTxn";
      case OP_CREATE_MAILBOX:
        return "CreateMailbox";
      case OP_DELETE_MAILBOX:
        return "DeleteMailbox";
      default:
        return getClass() == RedoableOp.class ? "RedoableOp" + mOpCode : getClass().getSimpleName();
    }
  }

  public Version getVersion()
  {
    return mVersion;
  }

  public long getTimestamp()
  {
    return mTimestamp;
  }

  public TransactionId getTransactionId()
  {
    return mTransactionId;
  }

  public long getMailboxId()
  {
    return mMailboxId;
  }

  /**
   * The payload as written by the operation's Payload.
   */
  @NotNull
  protected DataInputStream payloadInput()
  {
    return new DataInputStream(new ByteArrayInputStream(mPayload));
  }

  public boolean isStartMarker()
  {
    return mOpCode != OP_COMMIT_TXN && mOpCode != OP_ABORT_TXN && mOpCode != OP_CHECKPOINT;
  }

  public boolean isEndMarker()
  {
    return mOpCode == OP_COMMIT_TXN;
  }

  public boolean isCheckPointOp()
  {
    return mOpCode == OP_CHECKPOINT;
  }

  public Checkpoint toCheckpoint()
  {
    return (Checkpoint) as(Checkpoint.class);
  }

  public CreateMessage toCreateMessage()
  {
    return (CreateMessage) as(CreateMessage.class);
  }

  public CreateTag toCreateTag()
  {
    return (CreateTag) as(CreateTag.class);
  }

  public CreateFolderPath toCreateFolderPath()
  {
    return (CreateFolderPath) as(CreateFolderPath.class);
  }

  private Object as(Class<?> cls)
  {
    if (!cls.isInstance(this))
    {
      throw new ZimbraException(getOpClassName() + " is not a " + cls.getSimpleName());
    }
    return this;
  }

  /**
   * A payload that does not hold what the op code promises.
   */
  protected ZimbraException badPayload(IOException cause)
  {
    return new ZimbraException("bad payload of " + this + ": " + cause.getMessage(), cause);
  }

  @Override
  public String toString()
  {
    return getOpClassName() + "[txn=" + mTransactionId + ", mailbox=" + mMailboxId + ", timestamp=" + mTimestamp +
      ", serial=" + mSerial + ", version=" + mVersion + ", payload=" + mPayload.length + " bytes]";
  }
}
