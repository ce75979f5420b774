/*
 * Prunes and reports check-blob results for one mailbox whose blobs were flagged as missing.
 * process() runs an item pass and then a revision pass. Each pass queries the mailbox group's
 * mail_item or revision table for the flagged ids and drops results whose database row has no
 * matching blob info in the shared CheckBlobResultStore. It then records the remaining count and
 * logs it. The item pass can also search every volume for similar blobs and attach them as related
 * results. An SQLException in either pass is logged and ends processing, so a failing item query
 * also skips the revision pass.
 */
package com.jalretia.powerstore;

import com.jalretia.lib.log.ZELog;
import com.jalretia.op.powerstore.ZECheckBlobOperation;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.Connection;
import org.openzal.zal.StoreManagerConst;
import org.openzal.zal.Utils;

public class MissingBlobResultProcessor extends BlobResultProcessor
{

    public MissingBlobResultProcessor(
            Integer mboxId,
            Connection connection,
            ZECheckBlobOperation operation,
            CheckBlobResultStore checkBlobResultStore,
            StoreAccessorProvider storeAccessorProvider)
    {
        super(mboxId, connection, operation, checkBlobResultStore, storeAccessorProvider);
    }

    @Override
    public void process()
    {
        CheckBlobResultStore checkBlobResultStore = getCheckBlobResults();
        try
        {
            if (getCheckBlobResults().hasItemResults())
            {
                // Each pass is skipped when the store holds no results of that kind, so no query
                // is built for it.
                processItemsResults(checkBlobResultStore.getItemIds());
            }
            if (getCheckBlobResults().hasRevisionResults())
            {
                processRevisionResults(checkBlobResultStore.getRevisionIds());
            }
        }
        catch (SQLException e)
        {
            ZELog.powerstore.err(Utils.exceptionToString(e));
        }
    }

    private void processItemsResults(ArrayList<Integer> missingIds) throws SQLException
    {
        Integer mailboxId = getMailboxId();
        Integer mailboxGroup = getMailboxGroup();
        String fields = "id, " + StoreManagerConst.getVolumeField() + ", size, mod_content, blob_digest, mailbox_id";
        // mailboxGroup fills mboxgroup%d, so mailbox group 5 selects from mboxgroup5.mail_item,
        // and listAsSQLString turns the flagged ids into the IN clause.
        String sqlTemplate = "SELECT " + fields + " FROM mboxgroup%d.mail_item WHERE mailbox_id = %d AND id IN %s";
        String sqlQuery = String.format(sqlTemplate, mailboxGroup, mailboxId, ZEPowerstoreUtils.listAsSQLString(missingIds));
        List<BlobInfoFromDb> missingBlobsFromDb = retrieveBlobInfoFromDb(sqlQuery, false, false);

        for (BlobInfoFromDb possibleEntryNotInDb : missingBlobsFromDb)
        {
            // A returned row whose blob info the store does not hold has its item result removed;
            // results for ids the query did not return at all are left in place.
            if (!getCheckBlobResults().hasBlobInfo(possibleEntryNotInDb))
            {
                getCheckBlobResults().removeResultOfItem(possibleEntryNotInDb);
            }
        }

        // The count is taken after pruning; the revision pass records its count under the same
        // key.
        getContext().add("numMissingBlobs", getCheckBlobResults().getItemIds().size());

        // Runs after the count, so blobs found elsewhere are attached as related info but the
        // result is still counted and logged as missing.
        if (mOp.isSearchOnAllVolumes())
        {
            searchOnOtherVolumes();
        }

        getCheckBlobResults().printItemMessageToLog(mOp);

    }

    private void searchOnOtherVolumes()
    {
        for(CheckBlobResult result : getCheckBlobResults().getItemResults())
        {
            AbstractBlobInfo info = result.getBlobInfo();
            ArrayList<BlobInfoFromPath> blobsFound = retrieveBlobInfoFromFs(info);
            for(BlobInfoFromPath blobInfoFound : blobsFound)
            {
                // Each similar blob found on disk becomes an OK related result of the missing one;
                // the missing result itself keeps its own status.
                result.addRelatedInfo(new CheckBlobResult(
                        CheckBlobResult.Status.OK,
                        "Found a simililar blob in store: "+blobInfoFound.toString(),
                        blobInfoFound
                        ));
            }
        }
    }

    private void processRevisionResults(ArrayList<Integer> missingIds) throws SQLException
    {
        Integer mailboxId = getMailboxId();
        Integer mailboxGroup = getMailboxGroup();
        // The revision table is matched on item_id, so the flagged ids here are item ids, not
        // revision row ids.
        String fields = "item_id, " + StoreManagerConst.getVolumeField() + ", size, mod_content, blob_digest, mailbox_id";
        String sqlTemplate = "SELECT " + fields + " FROM mboxgroup%d.revision WHERE mailbox_id = %d AND item_id IN %s";
        String sqlQuery = String.format(sqlTemplate, mailboxGroup, mailboxId, ZEPowerstoreUtils.listAsSQLString(missingIds));
        List<BlobInfoFromDb> missingBlobsFromDb = retrieveBlobInfoFromDb(sqlQuery, false, false);

        for (BlobInfoFromDb possibleEntryNotInDb : missingBlobsFromDb)
        {
            if (!getCheckBlobResults().hasBlobInfo(possibleEntryNotInDb))
            {
                getCheckBlobResults().removeResultOfRevision(possibleEntryNotInDb);
            }
        }

        getContext().add("numMissingBlobs", getCheckBlobResults().getRevisionIds().size());

        // Unlike the item pass, no search on other volumes is done for revisions.
        getCheckBlobResults().printRevisionMessageToLog(mOp);
    }
}
