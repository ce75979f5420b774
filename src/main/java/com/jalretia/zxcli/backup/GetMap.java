/*
 * Reads a serialized object from the local file named by file_path and prints it as a table, with
 * no request sent to the host. The object is wrapped in a locally built envelope with ok and
 * response keys, which ZxResponseFormatter and the progress monitor then receive.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.datatypes.ZxPath;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

@SuppressWarnings({"StringBufferReplaceableByString"})
public class GetMap extends ZxBackupCommand {
    public GetMap(ZxCommand parent) {
        super(parent);
    }

    @Override
    public ZxCLIParameter[] getSchema() {
        ZxCLIParameter[] schema = {
                new ZxCLIParameter("file_path", "filePath", true, ZxPath.class),
        };
        return schema;
    }

    @Override
    public String getUsageExample() {
        StringBuilder sb = new StringBuilder();
        sb.append("zxsuite backup getmap /opt/zimbra/backup/jalretia/map_544d94c6-aaef-4736-8964-56a667f1fe12");
        sb.append("\n");
        sb.append("Shows the item backup map");
        return sb.toString();
    }

    @Override
    public String getDescription() {
        return "Show binary Map<String, String> object as human readable table";
    }

    @Override
    public int exec(String[] args) throws Exception {
        JSONObject request = new JSONObject();
        JSONObject response = new JSONObject();

        new ZxDefaultParser(getSchema()).applySchema(request, args);

        String path = request.getString("filePath");

        FileInputStream fileInputStream = new FileInputStream(path);
        // resolveClass admits only classes whose package is exactly java.util or java.lang. The
        // package is the text before the last dot, so java.util.concurrent.ConcurrentHashMap is
        // refused with InvalidClassException. A name with no dot yields an empty package and is
        // refused as well.
        ObjectInputStream obj = new ObjectInputStream(fileInputStream) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                String pkg = name.substring(0, Math.max(name.lastIndexOf('.'), 0));
                if (!pkg.equals("java.util") && !pkg.equals("java.lang")) {
                    throw new InvalidClassException(name, "Unsupported class in map file");
                }
                return super.resolveClass(desc);
            }
        };
        // Whatever object readObject yields is stored under response as it is. Read and
        // class-resolution errors propagate out of exec.
        response.put("response", obj.readObject());
        obj.close();

        // The nested and ok flags are set here because the envelope is built locally rather than
        // returned by the host.
        response.put("nested", false);
        response.put("ok", true);

        String out = new ZxResponseFormatter().format(response, isJSONOutput());
        System.out.println(out);

        ZxOperationProgressMonitor monitor = new ZxOperationProgressMonitor(this);
        monitor.monitorProgress("ZxBackup", response);
        return 0;
    }

    @Override
    public String getCommandName() {
        return "getMap";
    }
}
