/*
 * Creates accepted chat relationships among a set of accounts, taken either from a distribution
 * group or from the keys of a name-to-nickname map. Each member hosted on this server gets a
 * relationship added or upgraded toward every other member, whether local or remote, so only local
 * users have their own entries written. Accounts that are missing, calendar resources or system
 * resources are skipped and collected in a RelationshipsResult. That result is returned as JSON
 * together with the count of local users processed. A failure on one pair is logged and does not
 * stop the loops.
 */
package com.jalretia.chat.utils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.UnableToFindDistributionListError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.newchat.Relationship;
import com.jalretia.newchat.User;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.exceptions.ChatDbException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;

@Singleton
public class RelationshipsMaker
{
  private final Provisioning mProvisioning;
  private final UserProvider mUserProvider;

  @Inject
  public RelationshipsMaker(
      Provisioning provisioning,
      UserProvider userProvider
  )
  {
    mProvisioning = provisioning;
    mUserProvider = userProvider;
  }

  public JSONObject createGroupRelationships(String groupName) throws UnableToFindDistributionListError
  {
    // The members are copied into a new list that the iterator helper then reads on every pass.
    List<String> members = new ArrayList<>(mProvisioning.getGroupMembers(groupName));

    LocalAndRemoteUserIterator userIterator = new LocalAndRemoteUserIterator(mProvisioning, members);
    Iterator<String> localUserIterator = userIterator.getLocalUserIterator();

    RelationshipsResult result = new RelationshipsResult();
    while (localUserIterator.hasNext()) {
      final String localUser = localUserIterator.next();
      // The local filter only ensures that the account exists and is hosted here, so resource
      // accounts still have to be excluded.
      if(isUserToBeSkipped(localUser, result))
      {
        continue;
      }
      result.usersInvolved++;

      // A new full pass runs for each local user. For example, 3 usable local members in a group
      // of 5 lead to at most 3×4 createRelation calls.
      Iterator<String> allUserIterator = userIterator.getAllUserIterator();

      while (allUserIterator.hasNext()) {
        String user = allUserIterator.next();
        // Every pair repeats the skip lookup. The set in the result keeps each skipped name only
        // once.
        if (!localUser.equals(user) && !isUserToBeSkipped(user, result))
        {
          createRelation(localUser, user, null);
        }
      }
    }

    return result.toJson();
  }

  /**
   * Works the same way as the group variant. Each map value is the nickname the local users will
   * see for that key's account; a null or empty value falls back to a name derived from the
   * account.
   */
  public JSONObject createBuddiesRelationships(Map<String, String> usersToAdd)
  {
    List<String> members = new ArrayList<>(usersToAdd.keySet());

    LocalAndRemoteUserIterator userIterator = new LocalAndRemoteUserIterator(mProvisioning, members);
    Iterator<String> localUserIterator = userIterator.getLocalUserIterator();

    RelationshipsResult result = new RelationshipsResult();
    while (localUserIterator.hasNext())
    {
      final String localUser = localUserIterator.next();
      if(isUserToBeSkipped(localUser, result))
      {
        continue;
      }
      result.usersInvolved++;

      Iterator<String> allUserIterator = userIterator.getAllUserIterator();

      while (allUserIterator.hasNext())
      {
        String user = allUserIterator.next();
        if (!localUser.equals(user) && !isUserToBeSkipped(user, result))
        {
          // The nickname is looked up for the target user, not for the local user.
          createRelation(localUser, user, usersToAdd.get(user));
        }
      }
    }

    return result.toJson();
  }

  /**
   * Loads the local chat user. With no existing relationship toward the other address, it adds an
   * ACCEPTED one with the chosen nickname. Otherwise it only changes the type to ACCEPTED, and the
   * stored nickname is left as it is.
   */
  private void createRelation(String local, String user, String userNickname)
  {
    try
    {
      User localUser = mUserProvider.getUser(new SpecificAddress(local));
      SpecificAddress otherUser = new SpecificAddress(user);

      if (!localUser.hasRelationship(otherUser))
      {
        final String nickname;
        if(userNickname != null && !userNickname.isEmpty())
        {
          nickname = userNickname;
        }
        else
        {
          nickname = ZEUtils.getAccountName(mProvisioning.getAccountByName(user));
        }
        localUser.addRelationship(otherUser, Relationship.RelationshipType.ACCEPTED, nickname, "");
      }
      else
      {
        localUser.updateRelationshipType(otherUser, Relationship.RelationshipType.ACCEPTED);
      }
    }
    catch (ChatDbException e)
    {
      ZELog.chat.warn("Cannot create/update relationship between " + local + " and " + user + ": " + Utils.exceptionToString(e));
    }
    catch (Exception e)
    {
      ZELog.chat.warn("Cannot find Chat user " + user + ": " + Utils.exceptionToString(e));
    }
  }

  private class RelationshipsResult
  {
    /**
     * A set, so that names skipped many times in the nested loops are reported once.
     */
    public Set<String> skippedAccounts = new HashSet<>();
    /**
     * Counts the local users that passed the skip check, not the relationships created.
     */
    public int usersInvolved = 0;

    public JSONObject toJson()
    {
      JSONObject result = new JSONObject();
      result.put("skippedAccounts", this.skippedAccounts);
      result.put("usersInvolved", this.usersInvolved);
      return result;
    }
  }

  /**
   * Returns true, and records the name, for a null account, a calendar or system resource, or any
   * exception during the lookup.
   */
  public boolean isUserToBeSkipped(String user, RelationshipsResult result)
  {
    try
    {
      Account account = mProvisioning.getAccountByName(user);
      if (account == null || account.isCalendarResource() || account.isIsSystemResource()) {
        result.skippedAccounts.add(user);
        return true;
      }
      return false;
    }
    catch (Exception e)
    {
      result.skippedAccounts.add(user);
      return true;
    }
  }
}
