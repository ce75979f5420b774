/*
 * Holds the chat module version and the minimum zimlet version it expects.
 */
package com.jalretia.newchat;

import org.openzal.zal.lib.Version;

public class ChatVersion {
  public final static Version CHAT_VERSION = new Version("2.0");
  public final static Version REQUIRED_ZIMLET = new Version("1.15");
}
