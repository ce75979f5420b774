/*
 * For each item result of a blob check, and only when the operation searches all volumes, queries
 * the mailbox group's mail_item and revision tables for rows with the same item id. Each matching
 * row is attached to the result as an UNEXPECTED related result. Mailbox id, group and the row
 * reading come from BlobResultProcessor through getMailboxId, getMailboxGroup and
 * retrieveBlobInfoFromDb.
 */
package com.jalretia.powerstore;

import com.jalretia.op.powerstore.ZECheckBlobOperation;

import java.sql.SQLException;
import java.util.ArrayList;

import org.openzal.zal.Connection;
import org.openzal.zal.StoreManagerConst;

/**
 * Processor for blob results that are not expected on the volume.
 */
public class UnexpectedBlobResultProcessor extends BlobResultProcessor
{

  public UnexpectedBlobResultProcessor(Integer mboxId, Connection connection,
      ZECheckBlobOperation operation, CheckBlobResultStore checkBlobResultStore,
      StoreAccessorProvider storeAccessorProvider)
  {
    super(mboxId, connection, operation, checkBlobResultStore, storeAccessorProvider);
  }

  /**
   * When searching on all volumes, looks up items and revisions with the same id on the db
   * and attaches them to each result as UNEXPECTED related info, then logs the results.
   */
  @Override
  public void process()
  {
    // Any exception is swallowed, including an SQLException from either query. A failure stops
    // related info from being added for the remaining results, but the results are still printed
    // to the log afterwards.
    try
    {
      if (getCheckBlobResults().hasItemResults() && mOp.isSearchOnAllVolumes())
      {
        for (CheckBlobResult result : getCheckBlobResults().getItemResults())
        {
          processItemsResult(result);
          processRevisionResult(result);
        }
      }
    } catch (Exception e)
    {
    }
    getCheckBlobResults().printItemMessageToLog(mOp);
  }



  private void processItemsResult(CheckBlobResult result) throws SQLException
  {
    Integer mailboxId = getMailboxId();
    Integer mailboxGroup = getMailboxGroup();

    AbstractBlobInfo info = result.getBlobInfo();
    // The volume column name is read from StoreManagerConst instead of being written into the
    // query.
    String fields = "id, " + StoreManagerConst.getVolumeField() +
        ", size, mod_content, blob_digest, mailbox_id";
    String sqlTemplate = "SELECT " + fields + " FROM mboxgroup%d.mail_item " +
        "WHERE mailbox_id = %d AND id = %d";
    // Values are formatted straight into the SQL. For group 3, mailbox 12 and item 57 the query
    // ends FROM mboxgroup3.mail_item WHERE mailbox_id = 12 AND id = 57.
    String sqlQuery = String.format(sqlTemplate,
        mailboxGroup, mailboxId, info.getItemId());

    // This query and the revision query below differ only in the table, the id column name and the
    // first flag, which is false here and true there.
    ArrayList<BlobInfoFromDb> blobsFromDb = retrieveBlobInfoFromDb(sqlQuery, false, false);
    for (BlobInfoFromDb blobInfoFromDb : blobsFromDb)
    {
      CheckBlobResult blobResult = new CheckBlobResult(CheckBlobResult.Status.UNEXPECTED,
          "Found similar item in db " + blobInfoFromDb.toString(), blobInfoFromDb);
      result.addRelatedInfo(blobResult);
    }
  }

  private void processRevisionResult(CheckBlobResult result) throws SQLException
  {
    Integer mailboxId = getMailboxId();
    Integer mailboxGroup = getMailboxGroup();

    AbstractBlobInfo info = result.getBlobInfo();
    String fields = "item_id, " + StoreManagerConst.getVolumeField() +
        ", size, mod_content, blob_digest, mailbox_id";
    // Revision rows are matched on item_id, not id, so every stored revision of the same item is
    // attached.
    String sqlTemplate = "SELECT " + fields + " FROM mboxgroup%d.revision " +
        "WHERE mailbox_id = %d AND item_id = %s";
    String sqlQuery = String.format(sqlTemplate,
        mailboxGroup, mailboxId, info.getItemId());

    ArrayList<BlobInfoFromDb> blobsFromDb = retrieveBlobInfoFromDb(sqlQuery, true, false);
    for (BlobInfoFromDb blobInfoFromDb : blobsFromDb)
    {
      CheckBlobResult blobResult = new CheckBlobResult(CheckBlobResult.Status.UNEXPECTED,
          "Found similar revision item in db " + blobInfoFromDb.toString(), blobInfoFromDb);
      result.addRelatedInfo(blobResult);
    }
  }
}
