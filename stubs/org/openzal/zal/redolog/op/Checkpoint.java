// Stand-in for the host mail server's API (org.openzal.zal): redolog checkpoint; payload: int count, count transaction ids.
package org.openzal.zal.redolog.op;

import org.openzal.zal.lib.Version;
import org.openzal.zal.redolog.TransactionId;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

public class Checkpoint extends RedoableOp
{
  Checkpoint(Version version, long timestamp, int serial, TransactionId txnId, long mailboxId, byte[] payload)
  {
    super(OP_CHECKPOINT, version, timestamp, serial, txnId, mailboxId, payload);
  }

  /**
   * The transactions still open when the checkpoint was written.
   */
  public Set<TransactionId> getActiveTxns()
  {
    DataInputStream in = payloadInput();
    try
    {
      int count = in.readInt();
      Set<TransactionId> txns = new LinkedHashSet<TransactionId>();
      for (int i = 0; i < count; i++)
      {
        txns.add(new TransactionId(in.readInt(), in.readInt()));
      }
      return txns;
    }
    catch (IOException e)
    {
      throw badPayload(e);
    }
  }
}
