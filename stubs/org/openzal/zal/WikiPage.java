// Stand-in for the host mail server's API (org.openzal.zal): a wiki page (type 14), a document written in wiki markup.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WikiPage extends Document
{
  public WikiPage(@Nullable Mailbox mailbox, @NotNull Item.UnderlyingData data)
  {
    super(mailbox, data);
  }

  /**
   * Who renders a wiki page: the operation context of the request.
   */
  public static class WikiContext
  {
    @Nullable private final OperationContext mOperationContext;

    public WikiContext(@Nullable OperationContext operationContext)
    {
      mOperationContext = operationContext;
    }

    @Nullable
    public OperationContext getOperationContext()
    {
      return mOperationContext;
    }
  }
}
