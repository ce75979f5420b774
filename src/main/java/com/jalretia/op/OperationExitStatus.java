/*
 * The final outcomes an operation can end with: removed, stopped, failed or successful.
 */
package com.jalretia.op;

public enum OperationExitStatus {
  Removed,
  Stopped,
  Failed,
  Successful
}
