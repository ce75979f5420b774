// Stand-in for the host mail server's API (org.openzal.zal): redolog op creating a tag; payload: int tag id, UTF name.
package org.openzal.zal.redolog.op;

import org.openzal.zal.lib.Version;
import org.openzal.zal.redolog.TransactionId;

import java.io.IOException;

public class CreateTag extends RedoableOp
{
  CreateTag(Version version, long timestamp, int serial, TransactionId txnId, long mailboxId, byte[] payload)
  {
    super(OP_CREATE_TAG, version, timestamp, serial, txnId, mailboxId, payload);
  }

  public int getTagId()
  {
    try
    {
      return payloadInput().readInt();
    }
    catch (IOException e)
    {
      throw badPayload(e);
    }
  }
}
