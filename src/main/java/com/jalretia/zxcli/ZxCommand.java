package com.jalretia.zxcli;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.utils.PackageVendor;
import com.jalretia.zxcli.executors.ZxCommandExecutor;
import com.jalretia.zxcli.format.ZxFormatter;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;
import com.jalretia.zxcli.help.ZxHelpGenerator;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;
import com.jalretia.zxcli.utils.ZxSyntaxGenerator;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Class encapsulating a command for the ZxHelpGenerator
 *
 */
@SuppressWarnings("unchecked")
public abstract class ZxCommand
{
    /**
     * Taken once from the shared PackageVendor instance when the command is built.
     */
    protected final PackageVendor mPackageVendor;
    protected ZxCommand mParent;
    private boolean mJsonOutput = false;
    private boolean mProgressRequested = false;
    private boolean mIsZxMig = false;
    /**
     * Default description column width; a child built with a parent copies the parent's value
     * instead.
     */
    private int mWidth = 80;
    private String mHost = null;
    private final ZxFormatter mFormatter;
    private ZxCommandExecutor mCommandExecutor=null;

    /**
     * An executor set here is used by this command and by every descendant that has none of its
     * own.
     */
    public void setCommandExecutor(final ZxCommandExecutor commandExecutor) {
        this.mCommandExecutor = commandExecutor;
    }

    /**
     * Comparator class to sort subcommands by name
     */
    public class CommandNameComparator implements Comparator<ZxCommand>
    {

        @Override
        public int compare(final ZxCommand zxCommand, final ZxCommand zxCommand2) {
            return zxCommand.getCommandName().compareTo(zxCommand2.getCommandName());
        }
    }

    /**
     * Walks up the parent chain to the nearest command that has an executor. This command or some
     * ancestor must have one set, or the root's null parent is dereferenced.
     */
    public ZxCommandExecutor getCommandExecutor() {
        if ( mCommandExecutor!=null ) {
            return mCommandExecutor;
        }
        return mParent.getCommandExecutor();
    }

    public ZxCommand(final ZxCommand parent) {
        this(parent, new ZxResponseFormatter());
    }

    /**
     * Host, JSON, progress, ZxMig and width are copied from the parent only here. Setters called
     * on the parent later do not reach children already built, so set flags on the parent before
     * building subcommands.
     */
    public ZxCommand(final ZxCommand parent, final ZxFormatter responseFormatter) {
        this.mParent = parent;
        this.mFormatter = responseFormatter;
        if (parent != null) {
            this.mHost = parent.mHost;
            this.mJsonOutput = parent.mJsonOutput;
            this.mProgressRequested = parent.mProgressRequested;
            this.mIsZxMig = parent.mIsZxMig;
            this.mWidth = parent.mWidth;
        }
        mPackageVendor = PackageVendor.sInstance;
    }

    /**
     * Set the host to which send the operation request
     *
     * @param host ip or host name
     */
    public void setHost(final String host)
    {
        this.mHost = host;
    }

    /**
     * Set a request for progress monitoring
     *
     * @param progressRequested flag for progress monitoring
     */
    public void setProgressRequested(final boolean progressRequested)
    {
        this.mProgressRequested = progressRequested;
    }

    /**
     * Sets the width for the parameter description column
     *
     * @param width width
     */
    public void setWidth(final String width)
    {
        this.mWidth = Integer.valueOf(width);
    }

    /**
     * Returns the width for the parameter description column
     *
     * @return the width
     */
    public int getWidth()
    {
        return mWidth;
    }

    /**
     * Marks the command as executed from the ZxMig CLI
     *
     * @param zxMig if it's been executed a ZxMig command
     */
    public void setZxMig(final boolean zxMig)
    {
        this.mIsZxMig = zxMig;
    }

    /**
     * Set the JSON-formatted output flag
     *
     * @param jsonOutput JSON-output flag
     */
    public void setJsonOutput(final boolean jsonOutput)
    {
        this.mJsonOutput = jsonOutput;
    }

    /**
     * Get the host to which send the operation request
     * 
     * @return host.domain.tld or IP address
     */
    public String getHost()
    {
        return mHost;
    }

    /**
     * Get the progress monitoring flag
     *
     * @return progress monitoring flag
     */
    public boolean getProgressRequested()
    {
        return mProgressRequested;
    }

    public ZxFormatter getFormatter()
    {
        return mFormatter;
    }

    /**
     * Return the JSON-formatted flag
     *
     * @return the JSON-formatted flag
     */
    public boolean isJSONOutput()
    {
        return mJsonOutput;
    }

    /**
     * @return the module name
     */
    public abstract String getModuleName();

    /**
     * Execute the command
     *
     * @param args command line arguments
     * @throws Exception in case of error
     */
    public int exec(final String[] args) throws Exception
    {
        // Sends module, action and working directory with the request. Other parameters come from
        // the schema applied to args.
        JSONObject jObj = new JSONObject();
        jObj.put("module", getModuleName());
        jObj.put("action", getPAPIRequestName());
        jObj.put("workingdir", System.getProperty("user.dir"));
        ZxDefaultParser parser = new ZxDefaultParser(getSchema());
        parser.applySchema(jObj, args);

        // The host may be null when none was set on this command or copied from its parent.
        JSONObject info = getCommandExecutor().doRequest(jObj, getHost());

        // The response is printed before any error help, so the server's message comes first.
        String out = mFormatter.format(info, isJSONOutput());
        System.out.println(out);

        // Syntax help is added only for plain-text output, when "ok" is missing or false and the
        // error code is INVALID_VALUE_FOR_PARAMETER. JSON output is left as the bare response.
        if (!info.optBoolean("ok", false) && info.containsKey("error") && !isJSONOutput()) {
            JSONObject error = info.optJSONObject("error");
            if (error != null && error.containsKey("code") && error.optString("code", "").equals("INVALID_VALUE_FOR_PARAMETER")) {
                ZxSyntaxGenerator synGen = new ZxSyntaxGenerator(this);
                ZxHelpGenerator helpGen = new ZxDefaultHelpGenerator(this);
                System.out.println("\nSyntax:");
                System.out.println("   " + synGen.getSyntax());
                System.out.println(helpGen.getHelp());
            }
        }

        // Progress monitoring runs after output in every case, including error responses.
        ZxOperationProgressMonitor monitor = new ZxOperationProgressMonitor(this);
        monitor.monitorProgress(getModuleName(), info);

        // Returns 0 whatever the response's "ok" flag says.
        return 0;
    }

    /**
     * get the command name
     *
     * @return command name
     */
    public abstract String getCommandName();

    /**
     * get the command description
     * 
     * @return command description or ""
     */
    public abstract String getDescription();

    /**
     * Get the PAPI request name
     *
     * @return PAPI request name
     */
    public String getPAPIRequestName()
    {
        return getCommandName();
    }

    /**
     * Get the zxMig parameter
     *
     * @return parameter
     */
    public boolean isZxMig()
    {
        return mIsZxMig;
    }

    /**
     * Check if the command is hidden
     *
     * @return true if the command is hidden
     */
    public boolean isHidden()
    {
        return false;
    }

    /**
     * Check if operation is supported in progress
     *
     * @return true if operation is supported in progress
     */
    public boolean isProgressSupported()
    {
        return false;
    }

    /**
     * Return the operation's command names, null if not necessary
     *
     * @return operation command name
     */
    public String getCommandOperationName()
    {
        return null;
    }

    /**
     * Get the subcommands available for this command
     *
     * @return the subcommands
     */
    public List<ZxCommand> getSubCommands()
    {
        return new LinkedList<>();
    }

    /**
     * Get the parent command
     *
     * @return parent command
     */
    public ZxCommand getParentCommand()
    {
        return mParent;
    }

    /**
     * Get the usage example
     *
     * @return example
     */
    public String getUsageExample()
    {
        return "";
    }

    /**
     * Gets the root ancestor command
     *
     * @return root ancestor command
     */
    protected ZxCommand getRoot()
    {
        if (mParent == null)
        {
            return this;
        }
        else
        {
            return mParent.getRoot();
        }
    }

    /**
     * Get the command line schema
     * @return the schema
     */
    public ZxCLIParameter[] getSchema()
    {
        ZxCLIParameter[] schema = new ZxCLIParameter[0];
        return schema;
    }

    /**
     * Calls getSchema once per count. For example, a schema with two mandatory and three optional
     * parameters gives 2.
     */
    public int getMandatoryParametersCount() {
        int count = 0;
        for (ZxCLIParameter parameter : getSchema())
        {
            if (parameter.isMandatory())
            {
                count++;
            }
        }
        return count;
    }

    public String getProgressTemplate()
    {
        return null;
    }
}
