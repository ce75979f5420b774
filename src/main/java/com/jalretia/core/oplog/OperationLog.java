/*
 * Operation listener that also names the fixed file the operation log is kept in.
 */
package com.jalretia.core.oplog;

import com.jalretia.op.OperationExecutionListener;

import java.io.File;

public interface OperationLog extends OperationExecutionListener {
  public File OPLOG_FILE = new File("/opt/zimbra/conf/jalretia/oplog");
}
