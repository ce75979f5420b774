/*
 * Searches a backup store on disk for one account's items and lists the matches in the response's
 * "mainArray". buildSearchParameters turns the request into an immutable
 * ItemSearchSearchParameters. readAllAccountItems then picks the first account directory under
 * "accounts" that skipAccount accepts. Items for that account are read either by walking every
 * hash directory under "items" or by jumping straight to one item file. Each item file's metadata
 * is decoded, checked against the criteria and the deleted filter, and then encoded. The verbose
 * flag is kept on the handler instance: buildSearchParameters sets it and readAccountItemInfo
 * reads it.
 */
package com.jalretia.backup.papi;

import com.google.inject.Inject;
import com.jalretia.backup.ZEBAccount;
import com.jalretia.backup.ZEBackupResourceManager;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.lib.Error.InvalidItemTypeError;
import com.jalretia.lib.Error.InvalidSearchFilterError;
import com.jalretia.lib.Error.ItemIDMustBeIntegerError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.SearchStringTooShortError;
import com.jalretia.lib.Error.UnableToFindAccountInPathError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.notification.ZENotifier;
import com.jalretia.utils.JsonUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.openzal.zal.Item;
import org.openzal.zal.MailItemType;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;

public class DoItemSearchHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;
  private final ZENotifier   mZeNotifier;
  private final BackupProperties mBackupProperties;

  /**
   * Which items to keep by deleted state. An item counts as deleted when its file name ends in
   * "del". The request default is DELETED.
   */
  enum SearchFilter
  {
    ALL,
    DELETED,
    NOT_DELETED
  }

  /**
   * Validated search criteria. A null itemId means every item is scanned, and a null searchString
   * skips the substring test. A startDate or endDate of -1 disables that bound, and a byteItemType
   * of MailItemType.UNKNOWN disables the type test.
   */
  private class ItemSearchSearchParameters
  {
    final String       backupPath;
    final String       itemId;
    final String       accountName;
    final String       searchString;
    final MailItemType byteItemType;
    final long         startDate;
    final long         endDate;
    final SearchFilter searchFilter;

    private ItemSearchSearchParameters(String backupPath, String itemId, String accountName, String searchString, MailItemType byteItemType, long startDate, long endDate, SearchFilter searchFilter)
    {
      this.backupPath = backupPath;
      this.itemId = itemId;
      this.accountName = accountName;
      this.searchString = searchString;
      this.byteItemType = byteItemType;
      this.startDate = startDate;
      this.endDate = endDate;
      this.searchFilter = searchFilter;
    }
  }

  private final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss z");
  /**
   * Assigned on every request in buildSearchParameters, so it holds the value from the most recent
   * request. When true, each result also carries the raw metadata.
   */
  private           boolean       verbose          = false;

  @Inject
  public DoItemSearchHandler(Provisioning protoProvisioning, ZENotifier zeNotifier, BackupProperties backupProperties)
  {
    mProvisioning = protoProvisioning;
    mZeNotifier = zeNotifier;
    mBackupProperties = backupProperties;
  }

  /**
   * Parameter errors that are a ZxError or a NumberFormatException from date parsing, and any
   * throwable raised during the search, are encoded into the response. Other failures while
   * building parameters propagate to the caller.
   */
  public ZEPAPIResponse handle(ZEPAPIContext context)
          throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    ItemSearchSearchParameters searchParameters;
    try
    {
      searchParameters = buildSearchParameters(context);
    }
    catch(ZxError e)
    {
      return encodeException(resp, e);
    }
    catch(NumberFormatException e)
    {
      return encodeException(resp, e);
    }
    try
    {
      // Matches are appended to the response inside this call, so the response is marked ok only
      // after the whole scan has finished.
      readAllAccountItems(resp, searchParameters);
      resp.setOk();
      return resp;
    }
    catch(ZxError ex)
    {
      return encodeException(resp, ex);
    }
    catch(Throwable ex)
    {
      return encodeException(resp, ex);
    }
  }

  /**
   * Only one account is searched: the first entry listed under backupPath/accounts that
   * skipAccount does not reject. File.list order is unspecified, so if several entries match,
   * whichever is listed first is used. If the accounts directory is missing, list() returns null
   * and the loop throws, which handle encodes through its Throwable branch.
   */
  private void readAllAccountItems(ZEPAPIResponse resp, ItemSearchSearchParameters searchParameters) throws ZxError
  {
    File backupDir = new File(searchParameters.backupPath);
    String backupDirString = backupDir.getAbsolutePath();
    ZEBackupResourceManager resourceManager = new ZEBackupResourceManager(mProvisioning, mZeNotifier);

    File accountsDir = new File(backupDir, "accounts");
    String[] accounts = accountsDir.list();
    String accountIdToSearch = null;
    for(String accountId : accounts)
    {
      if(!skipAccount(resourceManager, searchParameters, backupDirString, accountId))
      {
        accountIdToSearch = accountId;
        break;
      }
    }

    // Reached when no directory matched, including the case where the request gave no account at
    // all, because skipAccount never matches a null name.
    if(accountIdToSearch == null)
    {
      throw new UnableToFindAccountInPathError(searchParameters.accountName, searchParameters.backupPath);
    }

    performSearchOnSingleAccount(resp, searchParameters, accountsDir, accountIdToSearch);
  }

  /**
   * Item files are laid out as <account>/items/<hash>/<item>. A given itemId selects a direct
   * lookup; otherwise every hash directory is scanned.
   */
  private void performSearchOnSingleAccount(ZEPAPIResponse resp, ItemSearchSearchParameters searchParameters, File accountsDir, String accountId)
  {
    File account_dir = new File(accountsDir, accountId);

    File account_item_dir = new File(account_dir, "items");
    String[] item_hashes = account_item_dir.list();

    if(searchParameters.itemId != null)
    {
      performSearchOnSingleItem(searchParameters, account_item_dir, account_dir, resp);
    }
    else
    {
      performSearchOnAllItems(searchParameters, item_hashes, account_item_dir, account_dir, resp);
    }
  }

  /**
   * Every file in every hash directory is read, including ".del" files. Type, text, date and
   * deleted filtering all happen later, in readAccountItemInfo.
   */
  private void performSearchOnAllItems(ItemSearchSearchParameters searchParameters, String[] item_hashes, File account_item_dir, File account_dir, ZEPAPIResponse resp)
  {
    for(String item_hash : item_hashes)
    {
      File item_hash_dir = new File(account_item_dir, item_hash);
      String[] items = item_hash_dir.list();
      for(String item : items)
      {
        File item_file = new File(item_hash_dir, item);
        readAccountItemInfo(account_dir.getName(), resp, item_file, searchParameters);
      }
    }
  }

  /**
   * The hash directory is named after the last two characters of the id, with a single-digit id
   * padded by a leading "0". For example, itemId "257" looks in "57" and itemId "7" looks in "07".
   * The plain file is tried first and "<id>.del" only if it is absent, so at most one file is
   * read. A missing file adds no results and raises no error.
   */
  private void performSearchOnSingleItem(ItemSearchSearchParameters searchParameters, File account_item_dir, File account_dir, ZEPAPIResponse resp)
  {
    int len = searchParameters.itemId.length();
    File item_hash_dir = new File(account_item_dir, (searchParameters.itemId.length() == 1 ? "0" + searchParameters.itemId : searchParameters.itemId.substring(len - 2)));
    if(!item_hash_dir.exists())
    {
      return;
    }

    File item_file = new File(item_hash_dir, searchParameters.itemId);
    if(item_file.exists())
    {
      readAccountItemInfo(account_dir.getName(), resp, item_file, searchParameters);
    }
    else
    {
      item_file = new File(item_hash_dir, searchParameters.itemId + ".del");
      if(item_file.exists())
      {
        readAccountItemInfo(account_dir.getName(), resp, item_file, searchParameters);
      }
    }
  }

  /**
   * Only the first object of the file's JSON array is used, and its "metadata" string is decoded
   * into UnderlyingData. A JSON or metadata decoding failure is logged and that single item is
   * skipped, so the rest of the scan carries on.
   */
  private void readAccountItemInfo(String accountId, ZEPAPIResponse resp, File itemtemFile, ItemSearchSearchParameters searchParameters)
  {
    Item.UnderlyingData data;
    JSONArray mainArray;
    try
    {
      JSONArray jsonArray = JsonUtils.readJSONArray(itemtemFile);
      JSONObject jsonItem = jsonArray.getJSONObject(0);
      String metadataString = jsonItem.getString("metadata");

      data = Item.decodeZimbraMetadata( null, metadataString);

      mainArray = resp.json().getJSONArray("mainArray");
    }
    catch(JSONException e)
    {
      ZELog.backup.err(Utils.exceptionToString(e));
      return;
    }
    catch(ZimbraException e)
    {
      ZELog.backup.err(Utils.exceptionToString(e));
      return;
    }

    if(satisfiesSearchParameters(data, searchParameters))
    {
      JSONObject itemObject = new JSONObject();

      itemObject.put("itemOwner", searchParameters.accountName);
      itemObject.put("itemOwnerId", accountId);
      String filename = itemtemFile.getName();
      // The deleted state comes from the file name alone, not from the metadata.
      boolean fileDeleted = filename.endsWith("del");

      // The deleted filter runs after the metadata criteria. DELETED drops files without the
      // suffix, NOT_DELETED drops files with it, and ALL keeps both.
      if(searchParameters.searchFilter == SearchFilter.DELETED && !fileDeleted || searchParameters.searchFilter == SearchFilter.NOT_DELETED && fileDeleted)
      {
        return;
      }
      // The four-character ".del" suffix is stripped, so "257.del" is reported as itemId "257".
      itemObject.put("itemId", fileDeleted ? filename.substring(0, filename.length() - 4) : filename);
      itemObject.put("deleted", fileDeleted);
      // itemName receives the raw date value in seconds, the same value that itemDate shows in
      // formatted form.
      itemObject.put("itemName", data.getDate());
      // The stored date is in seconds and Date expects milliseconds. For example, 1,700,000,000 s
      // becomes 1,700,000,000,000 ms.
      itemObject.put("itemDate", dateFormatter.format(new Date(data.getDate() * 1000L)));
      itemObject.put("itemType", typeToString(data.getType()));
      itemObject.put("itemFile", itemtemFile.getAbsolutePath());
      if(verbose)
      {
        itemObject.put("metadata", data.getMetadata());
      }

      mainArray.put(itemObject);
      resp.json().put("mainArray", mainArray);
    }
  }

  private String typeToString(byte type)
  {
    return MailItemType.of(type);
  }

  /**
   * Every enabled criterion must pass. The text test is a case-sensitive substring match against
   * the raw metadata string. The item date in seconds is scaled by 1000 and compared with
   * startDate and endDate, so those are milliseconds, and both bounds are inclusive.
   */
  private boolean satisfiesSearchParameters(Item.UnderlyingData data, ItemSearchSearchParameters searchParameters)
  {
    if(searchParameters.byteItemType != MailItemType.UNKNOWN)
    {
      if(searchParameters.byteItemType.toByte() != data.getType())
      {
        return false;
      }
    }
    if(searchParameters.searchString != null)
    {
      if(!data.getMetadata().contains(searchParameters.searchString))
      {
        return false;
      }
    }
    if(searchParameters.startDate > -1)
    {
      // For example, with after=1000000000000 an item dated 999999999 s gives 999999999000, which
      // is below the bound, so the item is rejected.
      if(data.getDate() * 1000L < searchParameters.startDate)
      {
        return false;
      }
    }
    if(searchParameters.endDate > -1)
    {
      if(data.getDate() * 1000L > searchParameters.endDate)
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns false, meaning the account is kept, when the backup record's mail name or the
   * directory id equals the requested account. Without a record, only the id can match. An
   * OperationBlockingError while loading the record counts as a skip. Any record that was loaded
   * is closed in the finally block, and a blocking error during that close is ignored.
   */
  private boolean skipAccount(ZEBackupResourceManager resourceManager, ItemSearchSearchParameters searchParameters, String backupDir, String accountId)
  {
    ZEBAccount account = null;
    try
    {
      account = resourceManager.getBAccountFromId(backupDir, accountId);
      if(account != null)
      {
        String accountName = account.getMailName();
        return !(accountName.equals(searchParameters.accountName) || accountId.equals(searchParameters.accountName));
      }
      //Without a readable account, fall back to matching the account id taken from the path.
      else if(accountId.equals(searchParameters.accountName))
      {
        return false;
      }
      else
      {
        return true;
      }
    }
    catch(OperationBlockingError ex)
    {
      return true;
    }
    finally
    {
      try
      {
        if(account != null)
        {
          resourceManager.closeResource(account);
        }
      }
      catch(com.jalretia.lib.Error.OperationBlockingError operationBlockingError)
      {
      }
    }
  }

  /**
   * Validation order is: itemId, then searchFilter, then itemType, then dates, then searchString.
   * verbose is assigned before the filter and type checks, so it changes even when the request is
   * later rejected. NumberFormatException from the after and before values is not wrapped here.
   */
  private ItemSearchSearchParameters buildSearchParameters(ZEPAPIContext context) throws ZxError
  {
    String accountName = context.getParameter("account", null);
    String itemId = context.getParameter("itemId", null);
    if(itemId != null)
    {
      // The literal "none" is treated the same as leaving itemId out.
      if(itemId.equals("none"))
      {
        itemId = null;
      }
    }
    try
    {
      if(itemId != null)
      {
        // The parsed value is discarded; the call only rejects non-integer ids, and the id is kept
        // as a string for the file lookup.
        Integer.parseInt(itemId);
      }
    }
    catch(NumberFormatException ex)
    {
      throw new ItemIDMustBeIntegerError();
    }

    String afterStr = context.getParameter("after", null);
    String beforeStr = context.getParameter("before", null);

    String searchString = context.getParameter("searchString", null);
    // Only itemType is lowercased. searchFilter must already be exactly "all", "deleted" or
    // "not_deleted".
    String itemType = context.getParameter("itemType", "message").toLowerCase();
    verbose = context.getBoolean("verbose", false);
    String searchFilter = context.getParameter("searchFilter", "deleted");

    if(!searchFilter.equals("all")
       && !searchFilter.equals("deleted")
       && !searchFilter.equals("not_deleted"))
    {
      throw new InvalidSearchFilterError(searchFilter);
    }
    SearchFilter filter ;
    if("all".equals(searchFilter))
    {
      filter = SearchFilter.ALL;
    }
    else if("deleted".equals(searchFilter))
    {
      filter = SearchFilter.DELETED;
    }
    else
    {
      filter = SearchFilter.NOT_DELETED;
    }

    if(!itemType.equals("message")
       && !itemType.equals("all")
       && !itemType.equals("contact")
       && !itemType.equals("folder"))
    {
      throw new InvalidItemTypeError(itemType);
    }

    MailItemType byteItemType;
    byteItemType = MailItemType.of(itemType);

    long startDate;
    if(afterStr != null)
    {
      startDate = Long.parseLong(afterStr, 10);
    }
    else
    {
      startDate = -1;
    }

    long endDate;
    if(beforeStr != null)
    {
      endDate = Long.parseLong(beforeStr, 10);
    }
    else
    {
      endDate = -1;
    }

    // A search string under five characters is rejected: "abcd" fails, while "abcde" is accepted.
    // An absent string disables text matching.
    if(searchString != null && searchString.length() < 5)
    {
      throw new SearchStringTooShortError(searchString);
    }

    // An empty value, whether given or defaulted, falls back to the configured backup path.
    String backupPath = context.getParameter("backupPath", "");
    if (backupPath.isEmpty()) {
      backupPath = mBackupProperties.getBackupPath();
    }

    return new ItemSearchSearchParameters(backupPath, itemId, accountName, searchString, byteItemType, startDate, endDate, filter);
  }
}
