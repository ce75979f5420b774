/*
 * Runs Jython scripts from a path given at construction and logs what they print. The constructor
 * creates a PythonInterpreter with a fresh globals dictionary and system state, and sends both its
 * standard output and its error output into one in-memory buffer. execute picks how to run the
 * path, then cleans up and drops the interpreter, so each instance can run execute only once; a
 * second call meets a null interpreter. Scripts run in the same interpreter share its global
 * names, so in a directory run each script sees the definitions left by earlier ones.
 */
package com.jalretia.utils;

import com.jalretia.lib.TarFile;
import com.jalretia.lib.log.ZELog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.python.core.PyDictionary;
import org.python.core.PySystemState;
import org.python.util.PythonInterpreter;

public class ScriptInterpreter
{
    private final String mPathToExecute;
    private final ByteArrayOutputStream mOutput;
    private PythonInterpreter mInterpreter;

    public ScriptInterpreter(final String pathToExecute)
    {
        mPathToExecute = pathToExecute;
        PyDictionary table = new PyDictionary();
        PySystemState systemState = new PySystemState();
        // Lets scripts import Java classes visible to the class loader that loaded
        // ScriptInterpreter.
        systemState.setClassLoader(getClass().getClassLoader());
        mInterpreter = new PythonInterpreter(table, systemState);
        mOutput = new ByteArrayOutputStream();
        mInterpreter.setOut(mOutput);
        mInterpreter.setErr(mOutput);
    }

    public boolean execute() throws IOException
    {
        File scriptFile = new File(mPathToExecute);
        final Boolean result;

        if (scriptFile.isDirectory())
        {
            result = executeDirectory(scriptFile);
        }
        else if (isTar(scriptFile))
        {
            result = executeTarFile(scriptFile);
        }
        else
        {
            result = executeFile(scriptFile);
        }

        // cleanup runs only when the chosen branch returns normally; an exception leaves the
        // interpreter in place.
        mInterpreter.cleanup();
        mInterpreter = null;

        return result;
    }

    private boolean executeTarFile(final File scriptFile) throws IOException
    {
        final FileInputStream in = new FileInputStream(scriptFile);
        try
        {
            new TarFile(in);
        }
        finally
        {
            IOUtils.closeQuietly(in);
        }
        return false;
    }

    private boolean isTar(final File scriptFile) throws FileNotFoundException
    {
        boolean result = false;
        final FileInputStream in = new FileInputStream(scriptFile);

        IOUtils.closeQuietly(in);

        return result;
    }

    private boolean executeDirectory(final File scriptFile)
    {
        FilenameFilter pythonFiles = new SuffixFileFilter(".py");

        // Only files whose name ends in ".py" run, in whatever order listFiles returns them, which
        // File does not define; the result is true whatever the scripts do.
        for (final File script : scriptFile.listFiles(pythonFiles))
        {
            executeFile(script);
        }
        return true;
    }

    private boolean executeFile(final File scriptFile)
    {
        FileInputStream in = null;
        ZELog.core.info("Executing: " + scriptFile.getAbsolutePath());

        try
        {
            in = new FileInputStream(scriptFile);
            mInterpreter.execfile(in);
            // mOutput is never reset, so each logged OUTPUT also holds everything printed by
            // scripts run earlier on this instance; the bytes are decoded with the platform
            // default charset.
            String output = new String(mOutput.toByteArray());
            ZELog.core.info("OUTPUT: " + output);
        }
        catch (FileNotFoundException e)
        {
            // A missing file is logged and skipped instead of failing, so a directory run
            // continues; script errors raised by execfile are not caught here and propagate.
            ZELog.core.warn("Script " + scriptFile.getAbsolutePath() + " not found. Aborting.");
        }
        finally
        {
            IOUtils.closeQuietly(in);
        }

        // true is returned even when the file was not found.
        return true;
    }
}
