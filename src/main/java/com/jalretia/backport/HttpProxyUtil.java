/*
 * Chooses a proxy for the request's scheme from JVM system properties and writes it into the
 * request's RequestConfig. It then returns a new client built from system properties to run that
 * request. When no proxy host is set, the request's config is left untouched.
 */
package com.jalretia.backport;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.HttpClients;
import org.jetbrains.annotations.Nullable;

/**
 * Gives a client that goes through the HTTP proxy configured for this JVM (the standard
 * http(s).proxyHost / http(s).proxyPort properties), and sets that proxy on the request itself.
 * Without a configured proxy the request goes out directly.
 */
public class HttpProxyUtil
{
  public static HttpClient configureProxy(HttpRequestBase method)
  {
    // Any scheme other than https, compared case-insensitively, reads the http.* properties; a URI
    // without a scheme does too, because equalsIgnoreCase on null is false.
    HttpHost proxy = getProxy("https".equalsIgnoreCase(method.getURI().getScheme()) ? "https" : "http");
    if (proxy != null)
    {
      RequestConfig current = method.getConfig();
      // Copying the existing config keeps the timeouts and other settings already on the request;
      // only the proxy is replaced.
      RequestConfig.Builder builder = current != null ? RequestConfig.copy(current) : RequestConfig.custom();
      method.setConfig(builder.setProxy(proxy).build());
    }
    // A new client is built on every call, whether or not a proxy was found.
    return HttpClients.createSystem();
  }

  @Nullable
  private static HttpHost getProxy(String scheme)
  {
    String host = System.getProperty(scheme + ".proxyHost");
    // A missing or blank host means no proxy, so any port property is ignored.
    if (host == null || host.trim().isEmpty())
    {
      return null;
    }
    // Default port when the port property is missing or blank: a host set without a port gives
    // host:80.
    int port = 80;
    String portValue = System.getProperty(scheme + ".proxyPort");
    if (portValue != null && !portValue.trim().isEmpty())
    {
      // A non-numeric port throws NumberFormatException, which propagates out of configureProxy.
      port = Integer.parseInt(portValue.trim());
    }
    return new HttpHost(host.trim(), port);
  }
}
