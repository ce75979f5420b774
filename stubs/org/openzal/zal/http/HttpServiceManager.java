// Stand-in for the host mail server's API (org.openzal.zal): the registry of the HTTP handlers the stand-in's Jetty serves.
package org.openzal.zal.http;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpServiceManager
{
  private static final Map<String, HttpHandler> sHandlers = new ConcurrentHashMap<String, HttpHandler>();

  public HttpServiceManager()
  {
  }

  /**
   * "/jalretia" and "jalretia" name the same handler.
   */
  @NotNull
  public static String normalizePath(@NotNull String path)
  {
    String normalized = path;
    while (normalized.startsWith("/")) {
      normalized = normalized.substring(1);
    }
    while (normalized.endsWith("/")) {
      normalized = normalized.substring(0, normalized.length() - 1);
    }
    return normalized;
  }

  public void registerHandler(@NotNull HttpHandler handler)
  {
    sHandlers.put(normalizePath(handler.getPath()), handler);
  }

  /**
   * Takes over a path the host serves itself (the stand-in host serves none of its own under these paths).
   */
  public void replaceHandler(@NotNull HttpHandler handler)
  {
    sHandlers.put(normalizePath(handler.getPath()), handler);
  }

  public void unregisterHandler(@NotNull HttpHandler handler)
  {
    sHandlers.remove(normalizePath(handler.getPath()), handler);
  }

  /**
   * The handler whose path is the longest prefix (by whole segments) of the given path.
   */
  @Nullable
  public static HttpHandler findHandler(@NotNull String path)
  {
    String candidate = normalizePath(path);
    while (true)
    {
      HttpHandler handler = sHandlers.get(candidate);
      if (handler != null) {
        return handler;
      }
      int slash = candidate.lastIndexOf('/');
      if (slash < 0) {
        return null;
      }
      candidate = candidate.substring(0, slash);
    }
  }
}
