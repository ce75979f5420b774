// Stand-in for the host mail server's API (org.openzal.zal): redolog op creating a folder path; payload: UTF path, int count, count folder ids.
package org.openzal.zal.redolog.op;

import org.openzal.zal.lib.Version;
import org.openzal.zal.redolog.TransactionId;

import java.io.DataInputStream;
import java.io.IOException;

public class CreateFolderPath extends RedoableOp
{
  CreateFolderPath(Version version, long timestamp, int serial, TransactionId txnId, long mailboxId, byte[] payload)
  {
    super(OP_CREATE_FOLDER_PATH, version, timestamp, serial, txnId, mailboxId, payload);
  }

  /**
   * Ids of the folders along the path, outermost first.
   */
  public int[] getFolderIds()
  {
    DataInputStream in = payloadInput();
    try
    {
      in.readUTF();
      int[] ids = new int[in.readInt()];
      for (int i = 0; i < ids.length; i++)
      {
        ids[i] = in.readInt();
      }
      return ids;
    }
    catch (IOException e)
    {
      throw badPayload(e);
    }
  }
}
