// Stand-in for the host mail server's API (org.openzal.zal): the registry of the SOAP handlers the stand-in host serves.
package org.openzal.zal.soap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.exceptions.InvalidRequestException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Admin services ("AdminServlet", isAdminService) are served on the admin port, the others on the user port.
 * The host's own handlers are installed by the launcher with registerHostHandler; overriding one hands
 * it to the overriding handler as its original.
 */
public class SoapServiceManager
{
  private static final Map<QName, SoapHandler> sAdminHandlers = new ConcurrentHashMap<QName, SoapHandler>();
  private static final Map<QName, SoapHandler> sUserHandlers  = new ConcurrentHashMap<QName, SoapHandler>();
  private static final Map<OverridenSoapService, Map<QName, SoapHandler>> sReplaced =
    new HashMap<OverridenSoapService, Map<QName, SoapHandler>>();

  public SoapServiceManager()
  {
  }

  @NotNull
  private static Map<QName, SoapHandler> handlersOf(@NotNull SoapService service)
  {
    return service.isAdminService() ? sAdminHandlers : sUserHandlers;
  }

  public static void registerHostHandler(boolean admin, @NotNull QName qName, @NotNull SoapHandler handler)
  {
    (admin ? sAdminHandlers : sUserHandlers).put(qName, handler);
  }

  @Nullable
  public static SoapHandler getHandler(boolean admin, @NotNull QName qName)
  {
    return (admin ? sAdminHandlers : sUserHandlers).get(qName);
  }

  public void register(@NotNull SoapService service)
  {
    handlersOf(service).putAll(service.getServices());
  }

  public void unregister(@NotNull SoapService service)
  {
    Map<QName, SoapHandler> handlers = handlersOf(service);
    for (Map.Entry<QName, ? extends SoapHandler> entry : service.getServices().entrySet()) {
      handlers.remove(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Puts the service's handlers in place of the host's; a request the stand-in host does not
   * serve itself gets an original that answers with an error.
   */
  public void overrideZimbraHandler(@NotNull OverridenSoapService service)
  {
    Map<QName, SoapHandler> handlers = handlersOf(service);
    Map<QName, SoapHandler> originals = new HashMap<QName, SoapHandler>();
    for (Map.Entry<QName, ? extends OverridenSoapHandler> entry : service.getServices().entrySet())
    {
      SoapHandler original = handlers.get(entry.getKey());
      if (original == null) {
        original = new UnsupportedHandler(entry.getKey());
      }
      originals.put(entry.getKey(), original);
      entry.getValue().setOriginalHandler(original);
    }
    synchronized (sReplaced)
    {
      sReplaced.put(service, originals);
    }
    handlers.putAll(service.getServices());
  }

  public void restoreZimbraHandlers(@NotNull OverridenSoapService service)
  {
    Map<QName, SoapHandler> originals;
    synchronized (sReplaced)
    {
      originals = sReplaced.remove(service);
    }
    if (originals == null) {
      return;
    }
    Map<QName, SoapHandler> handlers = handlersOf(service);
    for (Map.Entry<QName, SoapHandler> entry : originals.entrySet())
    {
      if (entry.getValue() instanceof UnsupportedHandler) {
        handlers.remove(entry.getKey());
      } else {
        handlers.put(entry.getKey(), entry.getValue());
      }
    }
  }

  private static class UnsupportedHandler implements SoapHandler
  {
    private final QName mQName;

    UnsupportedHandler(QName qName)
    {
      mQName = qName;
    }

    @Override
    public void handleRequest(ZimbraContext context, SoapResponse soapResponse, ZimbraExceptionContainer exceptionContainer)
    {
      exceptionContainer.setException(new InvalidRequestException("Request " + mQName + " is not served by the stand-in host"));
    }

    @Override
    public boolean needsAuthentication(ZimbraContext context)
    {
      return true;
    }

    @Override
    public boolean needsAdminAuthentication(ZimbraContext context)
    {
      return true;
    }
  }
}
