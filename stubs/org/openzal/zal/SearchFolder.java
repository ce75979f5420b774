// Stand-in for the host mail server's API (org.openzal.zal): a saved search (type 2); query, types and sort live in its metadata.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SearchFolder extends Folder
{
  public SearchFolder(@Nullable Mailbox mailbox, @NotNull Item.UnderlyingData data)
  {
    super(mailbox, data);
  }

  @NotNull
  public String getQuery()
  {
    String query = getMetadata().get("query");
    return query == null ? "" : query;
  }

  @Nullable
  public String getReturnTypes()
  {
    return getMetadata().get("types");
  }

  @Nullable
  public String getSortField()
  {
    return getMetadata().get("sort");
  }
}
