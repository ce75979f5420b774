// Stand-in for the host mail server's API (org.openzal.zal): redolog op creating a message.
package org.openzal.zal.redolog.op;

import org.openzal.zal.lib.Version;
import org.openzal.zal.redolog.TransactionId;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Payload, by op code: 27: UTF recipient, long received date, int message id, ...;
 * 28: int draft id, UTF recipient, long received date, int message id, ...; 63 and 64: int message id, ...
 */
public class CreateMessage extends RedoableOp
{
  CreateMessage(int opCode, Version version, long timestamp, int serial, TransactionId txnId, long mailboxId, byte[] payload)
  {
    super(opCode, version, timestamp, serial, txnId, mailboxId, payload);
  }

  public int getMessageId()
  {
    DataInputStream in = payloadInput();
    try
    {
      if (getOpCode() == OP_CREATE_MESSAGE_IN_DRAFT)
      {
        in.readInt();
      }
      if (getOpCode() == OP_CREATE_MESSAGE || getOpCode() == OP_CREATE_MESSAGE_IN_DRAFT)
      {
        in.readUTF();
        in.readLong();
      }
      return in.readInt();
    }
    catch (IOException e)
    {
      throw badPayload(e);
    }
  }
}
