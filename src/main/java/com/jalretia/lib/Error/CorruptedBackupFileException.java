/*
 * Reports a corrupted backup file, keeping the file and the account both as fields and as details.
 * The second constructor lets callers choose a different error code while recording the same
 * details.
 */
package com.jalretia.lib.Error;

public class CorruptedBackupFileException extends ZxError {

  public String getFile() {
    return mFile;
  }

  public String getAccount() {
    return mAccount;
  }

  public CorruptedBackupFileException(String file, String account) {
    super(ErrorCode.CORRUPTED_BACKUP_FILE);
    this.setDetail("file", file);
    this.setDetail("account", account);
    this.mAccount = account;
    this.mFile = file;
  }

  public CorruptedBackupFileException(ErrorCode code, String file, String account) {
    super(code);
    this.mFile = file;
    this.mAccount = account;
    this.setDetail("file", file);
    this.setDetail("account", account);
  }

  /**
   * Builds the message with the account replaced by a fixed placeholder, then puts the real
   * account back so later getMessage calls still show it.
   */
  @Override
  public String getStrippedMessage() {
    this.setDetail("account", "'Information not available'");
    String result = this.getMessage();
    this.setDetail("account", mAccount);
    return result;
  }

  private final String mFile;
  private final String mAccount;
}
