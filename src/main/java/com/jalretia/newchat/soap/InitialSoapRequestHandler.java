/*
 * Chooses and runs the handler for one chat request. The user parameter defaults to the account's
 * own name, so a request without it goes on. A different name, compared ignoring case, gets a
 * NullAccountHandlerSoap. Otherwise the factory builds a creator from the account, response and
 * context, and that creator makes the handler for the zimlet.
 */
package com.jalretia.newchat.soap;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.chat.ZxChatZimlet;
import org.openzal.zal.Account;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.ZimbraContext;

/**
 * First step of a chat request: a request naming another user than the authenticated one is
 * answered with an error; any other goes to the handler of its action.
 */
public class InitialSoapRequestHandler implements ChatSoapRequestHandler
{
  private final Account                   mAccount;
  private final ZimbraContext             mContext;
  private final ZxChatZimlet              mZimlet;
  private final SoapResponse              mResponse;
  private final SoapHandlerCreatorFactory mSoapHandlerCreatorFactory;

  @Inject
  public InitialSoapRequestHandler(
    @Assisted Account account,
    @Assisted ZimbraContext soapContext,
    @Assisted ZxChatZimlet zimlet,
    @Assisted SoapResponse soapResponse,
    SoapHandlerCreatorFactory soapHandlerCreatorFactory
  )
  {
    mAccount = account;
    mContext = soapContext;
    mZimlet = zimlet;
    mResponse = soapResponse;
    mSoapHandlerCreatorFactory = soapHandlerCreatorFactory;
  }

  @Override
  public void handleRequest()
  {
    // Example: for an account named Ann, user=ANN passes the test and user=Bob does not.
    String claimed = mContext.getParameter("user", mAccount.getName());
    ChatSoapRequestHandler handler;
    if (!claimed.equalsIgnoreCase(mAccount.getName()))
    {
      handler = new NullAccountHandlerSoap(mResponse);
    }
    else
    {
      handler = mSoapHandlerCreatorFactory.create(mAccount, mResponse, mContext).create(mZimlet);
    }
    // Both branches end here, so exactly one handler answers each request.
    handler.handleRequest();
  }
}
