/*
 * Runs a full-text search over the current account's mailbox and encodes the hits as a search
 * response. execute first rewrites any "in:{id}" folder reference into a quoted folder path, then
 * searches newest first and writes a success header, one result event per hit and a closing store
 * with the returned range. An empty result, or an error raised before the header is written,
 * produces an empty store instead. Errors after the header is written are rethrown, and the query
 * results are closed on every path.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.types.SyncObjectRange;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.ItemType;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.CloseSearchResponseEvent;
import com.jalretia.mobile.v2.as.events.SearchCloseStoreEvent;
import com.jalretia.mobile.v2.as.events.SearchResponseEvent;
import com.jalretia.mobile.v2.as.events.SearchStoreResultEvent;
import com.jalretia.mobile.v2.as.events.WriteSearchPropertiesEvent;
import com.jalretia.mobile.v2.as.events.data.EmailEventData;
import com.jalretia.mobile.v2.as.events.utils.SearchStore;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.utils.MessageExtractor;

import java.io.IOException;

import javax.mail.MessagingException;

import org.openzal.zal.Account;
import org.openzal.zal.Folder;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.QueryResults;
import org.openzal.zal.SearchHit;
import org.openzal.zal.SortedBy;

public class MailboxSearchAction implements Action {

  private MailboxManager mMailboxManager;
  private             MessageExtractor    mExtractor;
  private final Context mContext;
  private final String  mQuery;

  public MailboxSearchAction(MailboxManager mailboxManager,
                             Context context,
                             String query,
                             MessageExtractor extractor) {
    mMailboxManager = mailboxManager;
    mContext = context;
    mQuery = query;
    mExtractor = extractor;

  }

  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception {
    Account currentAccount = mContext.getAccount();
    Mailbox mbox = mMailboxManager.getMailboxByAccount(currentAccount);
    // Restricts the search to the single item type code 5.
    byte[] typeArray = new byte[]{ 5 };
    OperationContext zContext = new OperationContext(currentAccount, false);
    // The range is fixed at start 0 and limit 90; the limit caps both the search call and the
    // result loop.
    SyncObjectRange range = searchRangeOption();

    // normalizeQuery runs outside the try, so a bad folder reference propagates out of execute
    // without any store being written.
    String query = normalizeQuery(mQuery, mbox, zContext);
    ZELog.mobile.debug("Search Query: " + query);

    QueryResults resultsIterator = null;
    // Once the success header is out, writing a fail store would emit a second response, so the
    // catch below rethrows instead.
    boolean storeWritten = false;
    try {
      resultsIterator = mbox.search(zContext, query, typeArray, SortedBy.DATE_DESC, range.getLimit());

      if (resultsIterator.hasNext()) {
        writeSuccessStore(writer,encoder);
        storeWritten = true;

        int total = 0;
        try {
          // With the fixed range the start is 0, so no hits are skipped.
          if (range.getStart() > 0) {
            resultsIterator.skipToHit(range.getStart());
          }
          // Stops at the limit even if more hits remain, e.g. 120 hits with limit 90 writes 90
          // results.
          while (resultsIterator.hasNext() && total < range.getLimit()) {
            SearchHit searchHit = resultsIterator.getNext();
            writeResultStore(writer, encoder, searchHit.getMailItem());
            total++;
          }
        } finally {
          // The close store is written even when a result fails to encode; the exception then
          // reaches the outer catch and is rethrown.
          writeCloseStore(writer, encoder, range, total);
        }
      }else{
        writeFailStore(writer,encoder);
      }
    } catch (Exception e) {
      if (storeWritten) {
        throw e;
      }
      writeFailStore(writer, encoder);
    } finally {
      if (resultsIterator != null) {
        resultsIterator.close();
      }
    }
  }


  /**
   * Handles only the first brace pair: "in:{257}" loads folder 257 and becomes "in:\"Name\"", or
   * "in:\"A/B/Name\"" for a nested folder. A non-numeric id throws NumberFormatException.
   */
  private String normalizeQuery(String search, Mailbox mbox, OperationContext zContext){
    if (search.contains("in:{")) {
      String sfolderId = search.substring(search.indexOf('{'), search.indexOf('}') + 1);
      int folderId = Integer.parseInt(sfolderId.replace("{", "").replace("}", ""));

      Folder folder = mbox.getFolderById(zContext, folderId);

      String folderName = folder.getName();

      // A folder whose parent id is 1 is named by its own name; any other folder gets its full
      // path.
      if (folder.getParentId() != 1) {
        folderName = normalizeFolderName(zContext, mbox, folder);
      }
      search = search.replace(sfolderId, "\"" + folderName + "\"");
    }
    return search;
  }

  /**
   * Recurses up the parent chain until a parent id of 1, joining names with "/": folder C under B
   * under A gives "A/B/C".
   */
  private String normalizeFolderName(OperationContext zContext, Mailbox mbox, Folder folder) {
    String folderName = folder.getName();
    if(folder.getParentId() != 1){
      Folder subFolder = mbox.getFolderById(zContext, folder.getParentId());
      folderName = normalizeFolderName(zContext,mbox,subFolder) + "/"+ folderName;
    }
    return folderName;
  }

  private void writeCloseStore(AsWriter writer, Encoder encoder, SyncObjectRange syncObjectRange, int size) throws IOException {
    // The range ends at start plus the number written, e.g. start 0 with 37 results gives "0-37"
    // and a total of 37.
    String rangeStr = syncObjectRange.getStart() + "-" + (syncObjectRange.getStart() + size );
    encoder.encode(writer, new SearchCloseStoreEvent(new Optional<>(rangeStr), new Optional<>(size)));
    encoder.encode(writer, new CloseSearchResponseEvent());
  }

  private void writeResultStore(AsWriter writer,Encoder encoder, Item item) throws IOException, MessagingException {
    WriteSearchPropertiesEvent properties= getItemProperties(item);
    SearchStoreResultEvent event= new SearchStoreResultEvent(new Optional<>(SearchStore.Status.Success),
            new Optional<>(getTypeOfItem(item.getType())),
            new Optional<>(new ItemId(item.getId()).toString()),
            new Optional<>(new ItemId(item.getFolderId()).toString()),
            new Optional<>(properties),
            new Optional<>());
    encoder.encode(writer, event);
  }

  /**
   * Codes 5 and 16 map to Email, 11 and 15 to Calendar; any other code throws and aborts the
   * result.
   */
  private SearchStoreResultEvent.ClassType getTypeOfItem(byte type) {
    switch (type){
      case 5:
      case 16:
        return SearchStoreResultEvent.ClassType.Email;
      case 11:
      case 15:
        return SearchStoreResultEvent.ClassType.Calendar;
      default:
        throw new RuntimeException("Unable to find type of item of search ");
    }
  }

  private WriteSearchPropertiesEvent getItemProperties(Item item) throws IOException, MessagingException {
    OperationContext operationContext=item.getMailbox().newOperationContext();
    // rejects unsupported item types
    getItemTypeOfItem(item.getType());
    // Every accepted item is extracted as a message via toMessage, whatever its type code.
    EmailEventData emailEventData=mExtractor.extractInfo(item.getMailbox(),operationContext, item.toMessage(), new ItemId(item.getId()));
    WriteSearchPropertiesEvent properties= new WriteSearchPropertiesEvent(new Optional<>(emailEventData), new Optional<>());
    return properties;
  }

  /**
   * Codes 5 and 16 give Email, 11 Calendar, 15 Tasks, 9 Note; any other code throws.
   */
  private ItemType getItemTypeOfItem(byte type) {
    switch (type){
      case 5:
      case 16:
        return ItemType.Email;
      case 11:
        return ItemType.Calendar;
      case 15:
          return ItemType.Tasks;
      case 9:
         return ItemType.Note;
      default:
        throw new RuntimeException("Unable to find type of item of search ");
    }
  }

  /**
   * Encodes a Success response with an empty store, then a close store with range "0-0" and total
   * 0, so empty and failed searches both report zero results.
   */
  private void writeFailStore(AsWriter writer, Encoder encoder) throws IOException {
    encoder.encode(writer,new SearchResponseEvent(SearchResponseEvent.Status.Success,
            new SearchStore(new Optional<>(SearchStore.Status.Success))));
    writeCloseStore(writer,encoder, new SyncObjectRange(0,0), 0);
  }

  private SyncObjectRange searchRangeOption(){
    return new SyncObjectRange(0,90);
  }

  private void writeSuccessStore(AsWriter writer, Encoder encoder) throws IOException {
    encoder.encode(writer,new SearchResponseEvent(SearchResponseEvent.Status.Success,
            new SearchStore(new Optional<>(SearchStore.Status.Success))));
  }
  @Override
  public String toString() {
    return this.getClass().getSimpleName();
  }
}
