/*
 * Rewrites the member references inside a contact group so they point at restored items. Each
 * contact-type member's item id, and any account id in front of it, is mapped through the user
 * item map and the external account map. Members that cannot be mapped keep their old value.
 */
package com.jalretia.backup;

import com.jalretia.lib.log.ZELog;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Metadata;
import org.openzal.zal.MetadataList;
import org.openzal.zal.ParsedContact;
import org.openzal.zal.Utils;

public class ContactGroupFixer
{
  private final ZEBackupExtMap mExternalMap;
  private final ZEBackupMap    mUserMap;

  public ContactGroupFixer(ZEBackupExtMap externalMap, ZEBackupMap userMap)
  {
    mExternalMap = externalMap;
    mUserMap = userMap;
  }

  public ParsedContact resolveMembers(String oldAccountId, ParsedContact parsedContact)
  {
    // The fields are copied, so the input contact is left as it was. A new ParsedContact is built
    // only for groups, and other contacts are returned as they are.
    Map<String, String> fields = new HashMap(parsedContact.getFields());

    if("group".equalsIgnoreCase(fields.get("type")) && StringUtils.isNotEmpty(fields.get("groupMember")))
    {
      Metadata metadata = new Metadata(fields.get("groupMember"));
      MetadataList fixedMembers = resolveMembers(oldAccountId, metadata.getList("m"));
      metadata.put("m", fixedMembers);
      fields.put("groupMember", metadata.toString());
      return new ParsedContact(fields);
    }
    else
    {
      return parsedContact;
    }
  }

  private MetadataList resolveMembers(String oldAccountId, MetadataList list)
  {
    MetadataList fixedList = new MetadataList();
    for(int n = 0; n < list.size(); n++)
    {
      Metadata member = list.getMap(n);
      fixedList.add(fixMember(oldAccountId, member));
    }
    return fixedList;
  }

  private Metadata fixMember(String oldAccountId, Metadata member)
  {
    String idStr = member.get("v");
    String type = member.get("t");
    if("C".equals(type))
    {
      if(!idStr.contains(":"))
      {
        // A bare number is an item in the old account. It is replaced only when the user map knows
        // it, and members of types other than C pass through untouched.
        int id = Integer.valueOf(idStr);
        if(mUserMap.has(oldAccountId, id))
        {
          id = mUserMap.resolve(oldAccountId,id);
          member.put("v",id);
        }
      }
      else
      {
        try
        {
          int splitIndex = idStr.indexOf(":");
          String accountId = idStr.substring(0, splitIndex);
          String itemId = idStr.substring(splitIndex+1);
          String newId;
          // A reference to the old account that the user map knows becomes a bare new item id. For
          // example, old:5 with 5 mapped to 12 becomes 12.
          if(oldAccountId.equals(accountId) && mUserMap.has(accountId, Integer.valueOf(itemId)))
          {
            newId = String.valueOf(mUserMap.resolve(accountId, Integer.valueOf(itemId)));
          }
          else
          {
            newId = resolveId(accountId, itemId);
          }
          member.put("v", newId);
        }catch(Exception e)
        {
          // On any failure, such as a non-numeric item id, the member keeps its old value, because
          // put runs last.
          ZELog.backup.err(Utils.exceptionToString(e));
          return member;
        }

      }
    }
    return member;
  }

  public String resolveId(String accountId, String itemIdStr)
  {
    // With no external map, every reference is returned unchanged as accountId:itemIdStr.
    if(mExternalMap != null)
    {
      int splitIdx = itemIdStr.indexOf(":");
      if(mExternalMap.has(accountId) && splitIdx < 0)
      {
        try
        {
          int itemId = Integer.valueOf(itemIdStr);
          if(mUserMap.has(accountId, itemId))
          {
            // Example: account A maps to B and item (A,5) maps to 12, giving B:12. An unmapped
            // item falls through to the unchanged result.
            return mExternalMap.resolve(accountId) + ":" + mUserMap.resolve(accountId, itemId);
          }
        }catch(Exception e)
        {
          ZELog.backup.warn(Utils.exceptionToString(e));
        }
      }
      else if (mExternalMap.has(accountId))
      {
        // A nested reference such as A:C:7 maps A and then resolves C:7 recursively.
        return mExternalMap.resolve(accountId) + ":" +
            resolveId(itemIdStr.substring(0,splitIdx), itemIdStr.substring(splitIdx+1));
      }
    }
    return accountId+":"+itemIdStr;
  }
}
