/*
 * Appends accepted log lines to one file through a writer that is opened on first use and kept
 * open between calls. write checks the level and builds the line, then, under the object lock,
 * opens the file if needed, writes and flushes. A failed write or a flush closes the writer, and
 * the next line reopens the path.
 */
package com.jalretia.lib.log.writers;

import com.jalretia.lib.log.LogContext;
import com.jalretia.lib.log.SeverityLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/**
 * Appends log lines to a file: the extractor's prefix, the level, the message. The file and its
 * directory are created on the first line.
 */
public class ZEFileLogWriter extends ZELogWriter {
    private final String             mLogPath;
    private final ZELogInfoExtractor mInfoExtractor;
    /**
     * Null until the first line and again after any failure or flush; read and written only under
     * this object's lock.
     */
    private Writer                   mWriter;

    public ZEFileLogWriter(@NotNull String logPath) {
        this(logPath, new ZESimpleLogInfoExtractor());
    }

    public ZEFileLogWriter(@NotNull String logPath, @NotNull ZELogInfoExtractor infoExtractor) {
        super();
        mLogPath = logPath;
        mInfoExtractor = infoExtractor;
    }

    public String getLogPath() {
        return mLogPath;
    }

    @Override
    public boolean write(SeverityLevel level, LogContext ctxt, String msg) {
        if (!isLogged(level)) {
            return false;
        }
        // Built outside the lock; with prefix P, level ERROR and message m the line is P + "ERROR
        // m" and a newline.
        String line = mInfoExtractor.extractInfo(ctxt) + level.name() + " " + msg + "\n";
        synchronized (this) {
            try {
                if (mWriter == null) {
                    File file = new File(mLogPath);
                    // The absolute form gives a bare name such as app.log a parent (the working
                    // directory), where a relative File would return null.
                    File parent = file.getAbsoluteFile().getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    // Append mode keeps earlier lines when the file is reopened.
                    mWriter = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
                }
                mWriter.write(line);
                mWriter.flush();
                return true;
            } catch (IOException ex) {
                closeQuietly();
                return false;
            }
        }
    }

    private void closeQuietly() {
        if (mWriter != null) {
            try {
                mWriter.close();
            } catch (IOException ignored) {
            }
            mWriter = null;
        }
    }

    @Override
    public int getPriority() {
        // Receives lines after account writers (200) and before the operation writer (50).
        return 100;
    }

    @Override
    public boolean isUserVisible() {
        return false;
    }

    @Override
    public String getName() {
        return "FileLogger";
    }

    @Override
    public String getDescription() {
        return "Logging to " + mLogPath;
    }

    /**
     * Closes the file; the next line opens it again, so a rotated file is picked up.
     */
    @Override
    public synchronized void flush() {
        closeQuietly();
    }
}
