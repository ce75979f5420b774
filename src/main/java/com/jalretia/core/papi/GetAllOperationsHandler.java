/*
 * Lists the operations held by the operation manager as JSON for a PAPI request. handle reads an
 * optional showHiddenOperations flag and passes the manager's iterator to dumpOperationList, which
 * builds one JSON object per listed operation. The same pass counts hidden real-time-scan
 * operations that were left out, and handle returns that count beside the list. Each entry carries
 * ids, state, host, exported parameters, queued time, a start time only while STARTED, and a
 * monitor command whose form depends on the installed license type.
 */
package com.jalretia.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.license.LicenseManager;
import com.jalretia.license.licenses.MigLicense;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationInfo;
import com.jalretia.op.OperationManager;
import com.jalretia.op.OperationState;
import com.jalretia.op.StatefulOperation;
import com.jalretia.utils.DateUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

public class GetAllOperationsHandler extends ZEPAPIHandler
{
    /**
     * One formatter per handler instance, shared by the startTime and queuedTime fields of every
     * entry.
     */
    private final DateFormat mDateFormat;
    private final OperationManager mOperationManager;
    private final LicenseManager mLicenseManager;

    @Inject
    public GetAllOperationsHandler(OperationManager operationManager, LicenseManager licenseManager) {
        mLicenseManager = licenseManager;
        mDateFormat = DateUtils.createDateFormat();
        mOperationManager = operationManager;
    }

    /**
     * Consumes the whole iterator. realTimeScanOperations is an out parameter that is only
     * incremented for operations that are skipped, so when showHiddenOperations is true nothing is
     * ever skipped and the count stays 0.
     */
    private JSONArray dumpOperationList(Iterator<StatefulOperation> iterator, AtomicInteger realTimeScanOperations, boolean showHiddenOperations) {
        JSONArray outOperationList = new JSONArray();

        while(iterator.hasNext()) {

            StatefulOperation op = iterator.next();
            OperationInfo operationInfo = op.getOperationInfo();
            if (operationInfo.isVisibleByUser()|| showHiddenOperations) {
                JSONObject opJSON = new JSONObject();
                // startTime is added only in the STARTED state, so clients must treat it as
                // optional, while queuedTime is always present.
                boolean started = op.getOperationState().equals(OperationState.STARTED);
                if(started){
                    Date startTime = new Date(op.getStartedTime());
                    opJSON.put("startTime", mDateFormat.format(startTime));
                }
                opJSON.put("module",     operationInfo.getModuleName().toString());
                opJSON.put("name",       operationInfo.getName());
                opJSON.put("descName",   operationInfo.getDescriptiveName());
                opJSON.put("id",         operationInfo.getId().toString());
                opJSON.put("state",      op.getOperationState().toString());
                opJSON.put("host",       ZEConfig.getCurrentServer());
                opJSON.put("parameters", new JSONObject(op.exportParameters()));
                // The license is checked again for each operation; a MigLicense selects the
                // migration monitor command for every entry.
                if(mLicenseManager.getLicense() instanceof MigLicense){
                    opJSON.put("monitorCommand", "zxmig migration monitor "+operationInfo.getId().toString());
                }else{
                    // Example: module name "ZxBackup" becomes "zxbackup", then "backup", giving
                    // "zxsuite backup monitor <id>"; replace strips every "zx" in the name, not
                    // only a leading one.
                    String moduleCommandName = operationInfo.getModuleName().toString().toLowerCase().replace("zx","");
                    opJSON.put("monitorCommand", "zxsuite "+moduleCommandName+" monitor "+operationInfo.getId().toString());
                }
                opJSON.put("queuedTime", mDateFormat.format(op.getQueuedTime()));
                outOperationList.add(opJSON);
            } else {
                if (operationInfo.getOperationGroups().contains(OperationGroup.REAL_TIME_SCAN))
                    realTimeScanOperations.incrementAndGet();
            }
        }

        return outOperationList;
    }

    @Override
    public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
        // The flag defaults to false when the request does not supply it.
        boolean showHiddenOperations = context.getBoolean("showHiddenOperations", false);
        Iterator<StatefulOperation> operationIterator = mOperationManager.getAllOperations();
        // Mutable holder that dumpOperationList fills with the skipped real-time-scan count; it is
        // read only after the list is built.
        AtomicInteger atomicInteger = new AtomicInteger(0);
        JSONArray jsonArray = dumpOperationList(operationIterator, atomicInteger,
            showHiddenOperations);
        ZEPAPIResponse resp = new ZEPAPIResponse();
        resp.setResponse(new JSONObject()
        .put("operationList", jsonArray)
        .put("realTimeScanOperations", atomicInteger.get()));
        return resp.setOk();
    }

    @Override
    public boolean needsModuleEnabled() {
        return false;
    }
}
