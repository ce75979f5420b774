/*
 * Sends the lines of operations that asked for a dedicated log to a per-operation file. Nothing
 * stays open between calls: each accepted line opens its file in append mode, writes and closes it
 * under the object lock, which is why flush has nothing to do. The static getLogPath overloads let
 * other code find the same file from an operation or from its info.
 */
package com.jalretia.lib.log.writers;

import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.log.LogContext;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.op.OperationInfo;
import com.jalretia.op.ZEOperation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/**
 * Writes the lines logged under an operation with a dedicated log into that operation's own file,
 * named after the operation id (see getLogPath).
 */
public class ZELogWriterOperation extends ZELogWriter {
    private static final String OPERATION_LOG_DIR = "log/jalretia-operations/";

    private final ZELogInfoExtractor mInfoExtractor;

    public ZELogWriterOperation() {
        this(new ZESimpleLogInfoExtractor());
    }

    public ZELogWriterOperation(@NotNull ZELogInfoExtractor infoExtractor) {
        super();
        mInfoExtractor = infoExtractor;
    }

    public static String getLogPath(@NotNull ZEOperation operation) {
        return getLogPath(operation.getUUId().toString());
    }

    public static String getLogPath(@NotNull OperationInfo operationInfo) {
        return getLogPath(operationInfo.getId().toString());
    }

    /**
     * Plain concatenation; for an operation id abc the path is the home path followed by
     * log/jalretia-operations/abc.log.
     */
    private static String getLogPath(String operationId) {
        return ZEConfig.getHomePath() + OPERATION_LOG_DIR + operationId + ".log";
    }

    @Override
    public boolean write(SeverityLevel level, LogContext ctxt, String msg) {
        // Lines outside a dedicated-log operation, or with an empty operation id, are refused
        // before the level is checked.
        if (!ctxt.isDedicatedLog() || ctxt.getOperationId().isEmpty() || !isLogged(level)) {
            return false;
        }
        File file = new File(getLogPath(ctxt.getOperationId()));
        String line = mInfoExtractor.extractInfo(ctxt) + level.name() + " " + msg + "\n";
        // One lock covers all operations, so lines of different operations are written one at a
        // time.
        synchronized (this) {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            Writer writer = null;
            try {
                // Each line costs one open and one close, and no handle outlives the call.
                writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
                writer.write(line);
                return true;
            } catch (IOException ex) {
                return false;
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    @Override
    public int getPriority() {
        // The lowest priority of the writers here, so it receives lines last.
        return 50;
    }

    @Override
    public boolean isUserVisible() {
        return false;
    }

    @Override
    public String getName() {
        return "OperationLogger";
    }

    @Override
    public String getDescription() {
        return "Logging of operations with a dedicated log, one file per operation";
    }

    @Override
    public void flush() {
    }
}
