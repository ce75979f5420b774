/*
 * Copies Zimbra IM roster entries into chat relationships. doImport walks the provider's iterator,
 * turns both addresses into SpecificAddress values and adds an accepted relationship on the owning
 * user, recording counts in a shared statistics object. Any failure stops the whole import, and
 * the counts reached so far go into the thrown exception's message.
 */
package com.jalretia.newchat.db.zimbraim;

import com.jalretia.newchat.Relationship;
import com.jalretia.newchat.User;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.exceptions.ChatDbException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ZimbraIMRelationshipImporter
{
  final private UserProvider mUserProvider;
  final private ZimbraIMRelationshipProvider mRelationshipProvider;
  final private ZimbraIMImportStatistics mStats;

  public ZimbraIMRelationshipImporter(ZimbraIMRelationshipProvider relationshipProvider,
                                      UserProvider userProvider)
  {
    mUserProvider = userProvider;
    mRelationshipProvider = relationshipProvider;
    mStats = new ZimbraIMImportStatistics();
  }

  public void doImport()
    throws ZimbraIMImportException
  {
    Iterator<ZimbraIMRelationshipInfo> it = mRelationshipProvider.getAllRelationships();
    while (it.hasNext())
    {
      // The try also covers it.next(), so an error while fetching or parsing a row aborts the
      // import too.
      try
      {
        ZimbraIMRelationshipInfo relationship = it.next();

        SpecificAddress firstSpecificAddress = new SpecificAddress(relationship.getUserAddress());
        SpecificAddress secondSpecificAddress = new SpecificAddress(relationship.getBuddyAddress());
        createRelationship(firstSpecificAddress, secondSpecificAddress, relationship.getBuddyNickname(), relationship.getBuddyGroup());
      }
      catch (Throwable ex)
      {
        ZimbraIMImportException newEx = new ZimbraIMImportException(buildStatisticString());
        newEx.initCause(ex);
        throw newEx;
      }
    }
  }

  private void createRelationship(SpecificAddress first,
                                  SpecificAddress second,
                                  String nickname,
                                  String group)
    throws ChatDbException
  {
    // The user is counted before the relationship is added, so a failure in addRelationship leaves
    // the user counted but not the relationship.
    User firstUser = mUserProvider.getUser(first);
    mStats.incrementUsers(firstUser.getAddress().toString());
    firstUser.addRelationship(second, Relationship.RelationshipType.ACCEPTED, nickname, group);
    mStats.incrementRelationships();
  }

  public ZimbraIMImportStatistics getStats()
  {
    return mStats;
  }

  public String getStatisticString()
  {
    return buildStatisticString();
  }

  private String buildStatisticString()
  {
    StringBuilder report = new StringBuilder();
    report.append("-stats-")
      .append("\n\n")
      .append("user imported: ").append(mStats.getUsersCount())
      .append("\nRelationships created: ").append(mStats.getRelationshipsCount());

    return report.toString();
  }

  /**
   * Users are counted by distinct address string and relationships by each successful add. For
   * example, three entries owned by two users give 2 users and 3 relationships.
   */
  public class ZimbraIMImportStatistics
  {
    Set<String> users_list = new HashSet<String>(0);
    long relationships_count = 0;

    public void incrementUsers(String userAddress)
    {
      users_list.add(userAddress);
    }

    public void incrementRelationships()
    {
      ++relationships_count;
    }

    public long getUsersCount()
    {
      return users_list.size();
    }

    public long getRelationshipsCount()
    {
      return relationships_count;
    }
  }
}
