/*
 * Sets the response headers of ActiveSync POST and OPTIONS replies; both report the same server
 * name, version list and highest version.
 */
package com.jalretia.mobile.v2.as;

import com.google.inject.Singleton;

import javax.servlet.http.HttpServletResponse;

/**
 * Writes the HTTP headers of ActiveSync responses. The versions are the comma-separated list
 * the account and device may use, in ascending order.
 */
@Singleton
public class HttpHeadersWriter
{
  /**
   * Lists the same 18 commands that EncoderFactory maps, and it is sent to clients in the OPTIONS
   * reply.
   */
  private static final String sCommands =
    "Sync,SendMail,SmartForward,SmartReply,GetAttachment,FolderSync,FolderCreate,FolderDelete,"
      + "FolderUpdate,MoveItems,GetItemEstimate,MeetingResponse,Search,Settings,Ping,ItemOperations,"
      + "Provision,ResolveRecipients";

  public void writePostHeaders(
    HttpServletResponse response,
    String commandType,
    String versions,
    String serverName,
    boolean multipart
  )
  {
    // Multipart replies get their own content type; all others are WBXML.
    response.setHeader("Content-Type",
      multipart ? "application/vnd.ms-sync.multipart" : "application/vnd.ms-sync.wbxml");
    response.setHeader("Cache-Control", "private");
    response.setHeader("Server", serverName);
    response.setHeader("MS-Server-ActiveSync", highestVersion(versions));
    response.setHeader("MS-ASProtocolVersions", versions);
  }

  public void writeOptionsHeaders(HttpServletResponse response, String versions, String serverName)
  {
    response.setHeader("Allow", "OPTIONS,POST");
    response.setHeader("Public", "OPTIONS,POST");
    response.setHeader("Cache-Control", "private");
    response.setHeader("Server", serverName);
    response.setHeader("MS-Server-ActiveSync", highestVersion(versions));
    response.setHeader("MS-ASProtocolVersions", versions);
    response.setHeader("MS-ASProtocolCommands", sCommands);
  }

  /**
   * Takes the text after the last comma and relies on ascending order: "12.0,12.1,14.0" gives
   * "14.0", and a single "14.1" is returned whole.
   */
  private static String highestVersion(String versions)
  {
    int last = versions.lastIndexOf(',');
    return last < 0 ? versions : versions.substring(last + 1);
  }
}
