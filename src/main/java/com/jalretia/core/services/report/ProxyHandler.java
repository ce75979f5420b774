/*
 * Proxies feedback requests from this server to a remote HTTPS host. doGet rewrites the request
 * path into a remote URI, and proxyMethod runs that request on a client created for this call
 * alone. Before sending, proxyMethod copies the caller's headers except credential and host
 * headers, then writes the remote status, content type and body back to the servlet response.
 */
package com.jalretia.core.services.report;

import com.google.inject.Inject;
import com.jalretia.lib.HttpClientProvider;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.openzal.zal.http.HttpHandler;

/**
 * Forwards GET requests under the "jalretia-feedback" path to a fixed remote HTTPS host and streams
 * the remote status, content type and body back to the caller. POST and OPTIONS are rejected.
 */
class ProxyHandler implements HttpHandler
{
  /**
   * Creates a new closeable client for each proxied request, which proxyMethod closes when it
   * finishes.
   */
  private final HttpClientProvider mHttpClientProvider;

  @Inject
  public ProxyHandler(
    HttpClientProvider httpClientProvider
  )
  {
    mHttpClientProvider = httpClientProvider;
  }

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    // The rewritten URI keeps the caller's query string, so remote parameters pass through
    // unchanged.
    proxyMethod(req, resp, new HttpGet(translateUri(req.getRequestURI(), req.getQueryString())));
  }

  private String translateUri(String path, String queryString)
  {
    try
    {
      // Strips the extension prefix and keeps the leading slash, so
      // "/service/extension/jalretia-feedback/a/b" becomes "/a/b" on the remote host.
      return String.format("https://feedback.vendor.example%s?%s", path.replace("service/extension/jalretia-feedback/", ""), queryString);
    }
    catch (Exception e)
    {
      // Wraps the failure unchecked, so doGet's signature needs no extra checked exception.
      throw new RuntimeException(e);
    }
  }

  private void proxyMethod(HttpServletRequest req, HttpServletResponse resp, HttpRequestBase httpMethod) throws IOException
  {
    // This client lives only for this call, and the finally block releases its connection even
    // when execute or the body copy throws.
    CloseableHttpClient httpClient = mHttpClientProvider.createDefaultClosable();
    try
    {
      // Headers must be set on the request before execute sends it.
      copyHeaders(req, httpMethod);

      HttpResponse response = httpClient.execute(httpMethod);
      HttpEntity entity = response.getEntity();
      int responseCode = response.getStatusLine().getStatusCode();


      // The remote status is passed through as is, so a remote 404 reaches the caller as 404.
      resp.setStatus(responseCode);
      // Content type is set only when the remote declares one; otherwise the servlet container's
      // default applies.
      if(entity != null && entity.getContentType() != null)
      {
        resp.setContentType(entity.getContentType().getValue());
      }

      if(entity != null)
      {
        // The body is streamed while the client is still open, because closing it in the finally
        // block would end the remote content stream.
        IOUtils.copy(entity.getContent(), resp.getOutputStream());
      }
    }
    finally
    {
      httpClient.close();
    }
  }

  private void copyHeaders(final HttpServletRequest req, final HttpRequestBase requestBase)
  {
    //copy headers
    final Enumeration<String> enumeration = req.getHeaderNames();
    while (enumeration.hasMoreElements())
    {
      final String headerName = enumeration.nextElement();
      // Compared case-insensitively, so Cookie, Host, Authorization and Proxy-Authorization are
      // never forwarded, and the client derives Host from the target URI.
      if(!headerName.equalsIgnoreCase("cookie") && !headerName.equalsIgnoreCase("host")
        && !headerName.equalsIgnoreCase("authorization") && !headerName.equalsIgnoreCase("proxy-authorization"))
      {
        // setHeader replaces any earlier value, and getHeader returns only the first value of a
        // repeated header.
        requestBase.setHeader(headerName, req.getHeader(headerName));
      }
    }
  }

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    // Only GET is proxied, so POST fails with an unchecked exception.
    throw new UnsupportedOperationException();
  }

  @Override
  public void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getPath() {
    // The same segment that translateUri strips from the incoming path.
    return "jalretia-feedback";
  }
}
