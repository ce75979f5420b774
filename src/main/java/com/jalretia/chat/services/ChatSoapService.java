/*
 * Registers a single SOAP handler, for ZxChatRequest, with the SOAP service manager on start and
 * removes it on stop, so the request is served only in between. Each call resolves the
 * authenticated account, then builds a fresh request handler from the factory for that account,
 * context, zimlet and response, and runs it.
 */
package com.jalretia.chat.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.chat.ZxChatZimlet;
import com.jalretia.lib.switches.Service;
import com.jalretia.newchat.soap.InitialSoapRequestHandlerFactory;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.QName;
import org.openzal.zal.soap.SoapHandler;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.SoapService;
import org.openzal.zal.soap.SoapServiceManager;
import org.openzal.zal.soap.ZimbraContext;
import org.openzal.zal.soap.ZimbraExceptionContainer;

import java.util.HashMap;
import java.util.Map;

/**
 * The chat requests of the web client (ZxChatRequest in urn:zimbraAccount), served while the
 * service is on.
 */
@Singleton
public class ChatSoapService implements SoapService, Service
{
  private static final String sServiceName = "SoapServlet";

  public final static String NAMESPACE          = "urn:zimbraAccount";
  /**
   * Key of the only entry in mHandlerMap; the framework matches incoming request elements against
   * it.
   */
  public final static QName  ZXCHAT_REQUEST     = new QName("ZxChatRequest", NAMESPACE);

  private final SoapServiceManager      mSoapServiceManager;
  private final Map<QName, SoapHandler> mHandlerMap;

  @Inject
  public ChatSoapService(
    final SoapServiceManager soapServiceManager,
    final Provisioning provisioning,
    final ZxChatZimlet zxChatZimlet,
    final InitialSoapRequestHandlerFactory initialSoapRequestHandlerFactory
  )
  {
    mSoapServiceManager = soapServiceManager;
    // Capacity 1 because the map holds exactly one handler.
    mHandlerMap = new HashMap<QName, SoapHandler>(1);
    mHandlerMap.put(ZXCHAT_REQUEST, new SoapHandler()
    {
      @Override
      public void handleRequest(ZimbraContext context, SoapResponse soapResponse, ZimbraExceptionContainer exceptionContainer)
      {
        // The account is looked up from the authenticated id in the context, not from anything the
        // request claims.
        Account account = provisioning.getAccountById(context.getAuthenticatedAccontId());
        if (account == null)
        {
          // With no account, an error value is set and the request handler is never created.
          soapResponse.setValue("error", "Auth user and claimed user are different.");
          return;
        }
        initialSoapRequestHandlerFactory.create(account, context, zxChatZimlet, soapResponse).handleRequest();
      }

      @Override
      public boolean needsAuthentication(ZimbraContext context)
      {
        // Declares that this request needs an authenticated user but no admin rights.
        return true;
      }

      @Override
      public boolean needsAdminAuthentication(ZimbraContext context)
      {
        return false;
      }
    });
  }

  @Override
  public Map<QName, ? extends SoapHandler> getServices()
  {
    return mHandlerMap;
  }

  @Override
  public String getServiceName()
  {
    return sServiceName;
  }

  @Override
  public boolean isAdminService()
  {
    return false;
  }

  @Override
  public void start() throws ServiceStartException
  {
    // Registers this object itself, so the manager reads getServices and getServiceName from it.
    mSoapServiceManager.register(this);
  }

  @Override
  public void stop()
  {
    mSoapServiceManager.unregister(this);
  }
}
