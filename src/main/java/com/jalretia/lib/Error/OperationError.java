/*
 * Error that may be bound to an operation and builds its notification subject, body and key from
 * it. With an operation, the body names it and dumps its parameter and context maps, the subject
 * is its description and the key is its UUID. Without one, the body says no operation is
 * associated, the subject falls back to the vendor's commercial name, and the key is null.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.op.ZEOperation;
import com.jalretia.utils.PackageVendor;
import com.jalretia.utils.TextUtils;

import org.openzal.zal.Utils;

public class OperationError extends ZxError
{

  /**
   * Null when the error is built without an operation and until setOperation is called; each
   * notification method checks it before use.
   */
  private ZEOperation mOperation;

  public OperationError(ZEOperation op, SeverityLevel level, ErrorCode code)
  {
    super(level, code);
    mOperation = op;
  }

  public OperationError(SeverityLevel level, ErrorCode code)
  {
    super(level, code);
  }

  @Override
  public String notificationText()
  {
    String msg = "";

    msg += "If you want to report this error please refer to the appropriate section of http://support-forum.example\n";
    if (mOperation != null)
      msg += "Exception occured on operation: " + mOperation.getDescName() + "\n";
    msg += "stack trace:\n" + Utils.exceptionToString(this) + "\n\n";
    if (mOperation != null)
    {
      msg += "Parameters:\n";
      msg += TextUtils.dumpMap(mOperation.getParametersMap());
      msg += "Context dump:\n";
      msg += TextUtils.dumpMap(mOperation.getContext().getMap());
    } else
      msg += "No operation associated\n";

    return msg;
  }

  public void setOperation(ZEOperation op)
  {
    mOperation = op;
  }

  public ZEOperation getOperation()
  {
    return mOperation;
  }

  @Override
  public String notificationSubject()
  {
    if (mOperation != null)
      return mOperation.getDescName();
    else
      return PackageVendor.sInstance.getCommercialName() + " Exception";
  }

  /**
   * Returns the operation's UUID as text, or null when no operation is set.
   */
  public String notificationKey()
  {
    if (mOperation != null)
      return mOperation.getUUId().toString();
    else
      return null;
  }
}
