// Stand-in for the host mail server's API (org.openzal.zal): the global grant entry, holder of the global ACEs.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;

import java.util.Map;

public class GlobalGrant extends Entry
{
  public GlobalGrant(@NotNull String name, @NotNull Map<String, Object> attrs)
  {
    super(EntryType.GLOBALGRANT, name, attrs);
  }
}
