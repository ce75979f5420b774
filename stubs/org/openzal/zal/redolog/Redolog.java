// Stand-in for the host mail server's API (org.openzal.zal): describes redolog operations.
package org.openzal.zal.redolog;

import org.openzal.zal.redolog.op.RedoableOp;

public class Redolog
{
  public static int getOpCode(RedoableOp op)
  {
    return op.getOpCode();
  }

  public static String getOpClassName(RedoableOp op)
  {
    return op.getOpClassName();
  }

  public static String toString(RedoableOp op)
  {
    return op.toString();
  }
}
