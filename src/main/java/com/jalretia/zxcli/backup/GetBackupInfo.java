/*
 * Declares the getBackupInfo command with only its name, help text and one optional backup_path
 * parameter (request key dataPath, default empty string). It has no exec override, so building the
 * request and printing the output come from the inherited ZxCommand behaviour.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.datatypes.ZxPath;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxFormatter;

@SuppressWarnings({"StringBufferReplaceableByString"})
public class GetBackupInfo extends ZxBackupCommand {

    // Unlike the other commands here, this constructor takes a formatter and hands it to the
    // superclass.
    public GetBackupInfo(ZxCommand parent, ZxFormatter responseFormatter) {
        super(parent, responseFormatter);
    }

    @Override
    public ZxCLIParameter[] getSchema() {
        ZxCLIParameter[] schema = {
                new ZxCLIParameter("backup_path", "dataPath", false, ZxPath.class)
                        .setDefaultValue("")
        };
        return schema;
    }

    @Override
    public String getUsageExample() {
        StringBuilder sb = new StringBuilder();
        sb.append("zxsuite backup getbackupinfo /opt/zimbra/backup/jalretia/");
        sb.append("\n");
        sb.append("Shows all information about the backup directory '/opt/zimbra/backup/jalretia/'");
        return sb.toString();
    }

    @Override
    public String getDescription() {
        return "Displays informations about the backup system";
    }

    @Override
    public String getCommandName() {
        return "getBackupInfo";
    }
}
