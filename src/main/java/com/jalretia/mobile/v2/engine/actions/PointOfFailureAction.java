/*
 * Runs a wrapped ActionAggregator and, when it throws RecoverableMobileException, logs the
 * exception and runs a recovery action built from that exception's cause, writing to the same
 * writer and encoder. Any other exception, and any exception from the recovery action, propagates
 * to the caller.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.engine.actions.factories.RecoveryActionFactory;
import com.jalretia.mobile.v2.engine.exceptions.RecoverableMobileException;

public class PointOfFailureAction implements Action {

  private final ActionAggregator         mNormalExecution;
  private final RecoveryActionFactory mRecoveryActionFactory;

  public PointOfFailureAction(ActionAggregator action,
                              RecoveryActionFactory recoveryActionFactory) {
    mNormalExecution = action;
    mRecoveryActionFactory = recoveryActionFactory;
  }

  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception {
    try {
      mNormalExecution.execute(writer, encoder);
    } catch (RecoverableMobileException recoverableException) {
      // The logged text comes from ZEUtils with sensitive data stripped.
      ZELog.mobile.warn(ZEUtils.exceptionToStringStripSensitiveData(recoverableException));
      // The factory receives the underlying cause, not the wrapping recoverable exception.
      mRecoveryActionFactory.createRecoveryAction(recoverableException.getCause()).execute(writer, encoder);
    }
  }

  @VisibleForTesting
  public RecoveryActionFactory getRecoveryActionFactory() {
    return mRecoveryActionFactory;
  }

  @Override
  public String toString() {
    String response = "PointOfFailureAction  {\n";

    response += "  Action  {\n";
    // Indents every line of the wrapped action's own multi-line description by four more spaces so
    // nesting stays readable.
    response += "    " + mNormalExecution.toString().replaceAll("\n", "\n    ") + "\n";
    response += "  }\n";

    response += "  RecoveryActionFactory  {\n";
    response += "    " + mRecoveryActionFactory.toString() + "\n";
    response += "  }\n";

    response += "}";
    return response;
  }
}
