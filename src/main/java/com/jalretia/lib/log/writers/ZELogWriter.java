/*
 * Base for log destinations: it hands out unique ids and filters by level, while subclasses decide
 * where and whether a line goes.
 */
package com.jalretia.lib.log.writers;

import com.jalretia.lib.log.LogContext;
import com.jalretia.lib.log.SeverityLevel;

import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * A destination for log lines. Each writer gets a process-wide id when built, by which users list
 * and remove it; it writes lines of its level and above (INFORMATION until set).
 */
public abstract class ZELogWriter {
    /**
     * Shared by all writers; getAndIncrement gives each new writer a distinct id starting at 1,
     * even when writers are built on several threads.
     */
    private static final AtomicInteger sNextId = new AtomicInteger(1);

    private final int              mId;
    /**
     * Volatile, so a setLevel on one thread is seen by writers running on others without a lock.
     */
    private volatile SeverityLevel mLevel;

    public ZELogWriter() {
        mId = sNextId.getAndIncrement();
        mLevel = SeverityLevel.INFORMATION;
    }

    public int getId() {
        return mId;
    }

    public SeverityLevel getLevel() {
        return mLevel;
    }

    public void setLevel(@NotNull SeverityLevel level) {
        mLevel = level;
    }

    /**
     * Enum compareTo uses declaration order, so with the default INFORMATION a line passes when
     * its level is declared at or after INFORMATION.
     */
    public boolean isLogged(SeverityLevel level) {
        return level.compareTo(mLevel) >= 0;
    }

    /**
     * Writes one line; returns whether it was written.
     */
    public abstract boolean write(SeverityLevel level, LogContext ctxt, String msg);

    /**
     * Writers with a higher priority receive a line first.
     */
    public abstract int getPriority();

    /**
     * Whether users may list and remove this writer.
     */
    public abstract boolean isUserVisible();

    public abstract String getName();

    public abstract String getDescription();

    public abstract void flush();
}
