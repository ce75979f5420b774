/*
 * Counts the items in one account's mailbox by type and returns the totals under "response".
 * Message counts are further split into total, spam and trash under "messageStats". The "account"
 * parameter is tried first as an account id and then as a name. Each type in the list is fetched
 * with getItemList, and every returned item is tallied by its own getType in a switch. Exceptions
 * anywhere are encoded into the response.
 */
package com.jalretia.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.InvalidValueForParameter;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;

public class GetAccountStatsHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;

  @Inject
  public GetAccountStatsHandler(Provisioning provisioning)
  {
    mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    try
    {
      // Created before the parameter checks and reused for every getItemList call below.
      OperationContext zContext = mProvisioning.createZContext();

      JSONObject response = new JSONObject();
      String queryAccount;
      try
      {
        queryAccount = context.getParameter("account");
      }
      catch (Exception e)
      {
        return encodeException(resp, e);
      }

      if (queryAccount == null)
      {
        return encodeError(resp, new InvalidValueForParameter("account"));
      }

      Account account = mProvisioning.getAccountById(queryAccount);

      if (account == null)
      {
        // When the id lookup finds nothing, the same value is tried as an account name, so either
        // form is accepted.
        account = mProvisioning.getAccountByName(queryAccount);
      }

      if (account == null)
      {
        return encodeError(resp, new UnableToFindAccountError(queryAccount));
      }

      Mailbox mbox = Mailbox.getByAccount(account);

      int appointmentCount = 0;
      int chatCount = 0;
      int contactCount = 0;
      int conversationCount = 0;
      int documentCount = 0;
      int flagCount = 0;
      int folderCount = 0;
      int msgTotal = 0;
      int msgSpam = 0;
      int msgTrash = 0;
      int mountPointCount = 0;
      int noteCount = 0;
      int searchFolderCount = 0;
      int tagCount = 0;
      int taskCount = 0;
      int virtualConversationCount = 0;
      int wikiCount = 0;

      int systemFolders = 0;

      // item type ids to count
      byte[] types = new byte[] {1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16};

      // One getItemList query per listed type, fifteen in all. Type 7 is absent from the list, so
      // no query is made for it.
      for (byte type : types)
      {
        List<Item> itemList = mbox.getItemList(type, zContext);

        for (Item item : itemList)
        {
          // The tally uses the item's own type, not the type that was queried. A type with no case
          // here is fetched but counted nowhere.
          switch (item.getType())
          {
            case 11:
              appointmentCount++;
              break;
            case 16:
              chatCount++;
              break;
            case 6:
              contactCount++;
              break;
            case 4:
              conversationCount++;
              break;
            case 8:
              documentCount++;
              break;
            case 10:
              flagCount++;
              break;
            case 1:
              folderCount++;
              break;
            case 5:
              msgTotal++;
              // Spam is tested first, so a message both in spam and in trash counts only as spam.
              // Every message adds to the total: 10 messages with 2 in spam and 3 in trash give
              // total 10, spam 2, trash 3.
              if(item.inSpam()) {
                msgSpam++;
              } else if (item.inTrash()) {
                msgTrash++;
              }
              break;
            case 13:
              mountPointCount++;
              break;
            case 9:
              noteCount++;
              break;
            case 2:
              searchFolderCount++;
              break;
            case 3:
              tagCount++;
              break;
            case 15:
              taskCount++;
              break;
            case 12:
              virtualConversationCount++;
              break;
            case 14:
              wikiCount++;
              break;
          }
        }
      }

      response.put("appointmentCount", appointmentCount);
      response.put("chatCount", chatCount);
      response.put("contactCount", contactCount);
      response.put("conversationCount", conversationCount);
      response.put("documentCount", documentCount);
      response.put("flagCount", flagCount);
      response.put("folderCount", folderCount);
      response.put("mountPointCount", mountPointCount);
      response.put("noteCount", noteCount);
      response.put("searchFolderCount", searchFolderCount);
      response.put("tagCount", tagCount);
      response.put("taskCount", taskCount);
      response.put("virtualConversationCount", virtualConversationCount);
      response.put("wikiCount", wikiCount);

      response.put("systemFolders", systemFolders);

      JSONObject msgStats = new JSONObject();
      msgStats.put("total", msgTotal);
      msgStats.put("spam", msgSpam);
      msgStats.put("trash", msgTrash);

      response.put("messageStats", msgStats);

      resp.json().put("response", response);
      resp.setOk();
    }
    catch (Exception e)
    {
      // Only Exceptions are encoded here; an Error from the mailbox calls escapes handle.
      return encodeException(resp, e);
    }

    return resp;
  }

  @Override
  public boolean allowDelegatedAdmin(ZEPAPIContext context)
  {
    return true;
  }
}
