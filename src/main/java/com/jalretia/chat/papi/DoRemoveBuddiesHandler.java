/*
 * Removes the buddy relationship between two chat users in both directions; their addresses come
 * from the user1 and user2 request parameters. handle first confirms through provisioning that
 * both accounts exist, and fails with an account-not-found error naming the lookup that failed. It
 * then loads each user from the user provider and deletes each side's link to the other only if
 * that link is present. Chat database failures are rethrown as a chat-database query error, and
 * the response is marked ok only when the existence check returns true.
 */
package com.jalretia.chat.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.UnableToQueryChatDatabase;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.newchat.User;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.exceptions.ChatDbException;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.NoSuchAccountException;

public class DoRemoveBuddiesHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;
  private final UserProvider mUserProvider;

  @Inject
  public DoRemoveBuddiesHandler(Provisioning provisioning, UserProvider userProvider)
  {
    mProvisioning = provisioning;
    mUserProvider = userProvider;
  }

  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    String userAddress1 = context.getParameter("user1");
    String userAddress2 = context.getParameter("user2");

    try
    {
      // If the check returns false because a lookup returned null instead of throwing, nothing is
      // changed. The response is then returned without setOk or a message.
      if (this.checkUsersExistence(userAddress1, userAddress2))
      {
        SpecificAddress firstAddress = new SpecificAddress(userAddress1);
        SpecificAddress secondAddress = new SpecificAddress(userAddress2);
        User firstUser = mUserProvider.getUser(firstAddress);
        User secondUser = mUserProvider.getUser(secondAddress);

        // Each direction is checked separately because a relationship may exist on one side only.
        // A one-sided link is still removed, and the response is marked ok.
        if (firstUser.hasRelationship(secondAddress))
        {firstUser.removeRelationship(secondAddress);}

        if (secondUser.hasRelationship(firstAddress))
        {secondUser.removeRelationship(firstAddress);}

        resp.setOk();
        resp.setMessage("Relationships between " + userAddress1 + " and " + userAddress2 + " removed.");
      }
    }
    catch (ChatDbException e)
    {throw new UnableToQueryChatDatabase(e.getMessage());}
    return resp;
  }

  /**
   * Method used to avoid calling PAPI with two not valid user.
   *
   * @param aFirstUser
   * @param aSecondUser
   *
   * @return true if the 2 same users exists on the server, false otherwise.
   *
   * @throws UnableToFindAccountError if at least one of the 2 users does not exists.
   */
  private boolean checkUsersExistence(String aFirstUser, String aSecondUser) throws UnableToFindAccountError
  {
    Account account1, account2;
    try
    {
      // The first account is looked up before the second, so when both are missing the error names
      // only the first.
      account1 = mProvisioning.getAccountByName(aFirstUser);
    }
    catch (NoSuchAccountException ex)
    {
      throw new UnableToFindAccountError(aFirstUser);
    }


    try
    {
      account2 = mProvisioning.getAccountByName(aSecondUser);
      // The null test covers a lookup that returns null rather than throwing. In that case false
      // is returned and no error is raised.
      return account1 != null && account2 != null;
    }
    catch (NoSuchAccountException e)
    {
      throw new UnableToFindAccountError(aSecondUser);
    }
  }
}
