/*
 * A file writer restricted to one account and given an explicit level; it filters on the account
 * before the inherited level check and file handling run.
 */
package com.jalretia.lib.log.writers;

import com.jalretia.lib.log.LogContext;
import com.jalretia.lib.log.SeverityLevel;

import org.jetbrains.annotations.NotNull;

/**
 * A user-added file writer for one account: it writes only lines whose context names that account.
 * Its name is the account name.
 */
public class ZELogWriterAccount extends ZEFileLogWriter {
    private final String mAccountName;

    public ZELogWriterAccount(
        @NotNull String accountName,
        @NotNull String logPath,
        @NotNull SeverityLevel level,
        @NotNull ZELogInfoExtractor infoExtractor
    ) {
        super(logPath, infoExtractor);
        mAccountName = accountName;
        // Overrides the INFORMATION default set by the base constructor.
        setLevel(level);
    }

    public String getAccountName() {
        return mAccountName;
    }

    @Override
    public boolean write(SeverityLevel level, LogContext ctxt, String msg) {
        // The match ignores case, so a writer for Sales also takes lines of sales; a context with
        // no account name never matches, since equalsIgnoreCase(null) is false.
        if (!mAccountName.equalsIgnoreCase(ctxt.getAccountName())) {
            return false;
        }
        return super.write(level, ctxt, msg);
    }

    @Override
    public int getPriority() {
        // The highest priority among the writers here, so these receive lines first.
        return 200;
    }

    @Override
    public boolean isUserVisible() {
        return true;
    }

    @Override
    public String getName() {
        return mAccountName;
    }

    @Override
    public String getDescription() {
        return "Logging account " + mAccountName + " to " + getLogPath();
    }
}
