// Stand-in for the host mail server's API (org.openzal.zal): a unified communication service entry.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;

import java.util.Map;

public class UCService extends Entry
{
  public UCService(@NotNull String name, @NotNull Map<String, Object> attrs)
  {
    super(EntryType.UCSERVICE, name, attrs);
  }
}
