// Stand-in for the host mail server's API (org.openzal.zal): an XMPP component entry.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;

import java.util.Map;

public class XMPPComponent extends Entry
{
  public XMPPComponent(@NotNull String name, @NotNull Map<String, Object> attrs)
  {
    super(EntryType.XMPPCOMPONENT, name, attrs);
  }
}
