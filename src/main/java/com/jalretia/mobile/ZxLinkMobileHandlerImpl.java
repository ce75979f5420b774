/*
 * Routes an incoming link request to one of the injected handlers according to the input's
 * "action" string. Guice sets the handlers once through the constructor and holds them in final
 * fields, so one instance can serve every request. Dispatch tests some actions by exact name and
 * others by each handler's own match method, in a fixed order, and only the first hit runs. An
 * action that nothing accepts returns without doing anything. Any exception from a handler is
 * logged as a warning and rethrown to the caller.
 */
package com.jalretia.mobile;

import com.google.inject.Inject;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.engine.actions.remote.FetchEmail;
import com.jalretia.mobile.v2.engine.actions.remote.GetAllLocalDevicesHandler;
import com.jalretia.mobile.v2.engine.actions.remote.GetFreeBusyHandler;
import com.jalretia.mobile.v2.engine.actions.remote.RemoteActionParser;
import com.jalretia.mobile.v2.engine.assembler.RemoteChangesProbeHandler;
import com.jalretia.mobile.v2.engine.authentication.RemoteAuthenticationHelper;
import com.jalretia.mobile.v2.engine.calendar.RemoteModifyPartStat;
import com.jalretia.mobile.v2.engine.notifier.RegisterChangesTrackerHandler;
import com.jalretia.mobile.v2.engine.notifier.ReportRemoteChangesHandler;
import com.jalretia.mobile.v2.engine.utils.RemoteFolderHierarchyHelper;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;

public class ZxLinkMobileHandlerImpl implements ZxLinkMobileHandler {
    private final RemoteAuthenticationHelper mRemoteAuthenticationHelper;
    private final RemoteFolderHierarchyHelper mRemoteFolderHierarchyHelper;
    private final RemoteActionParser          mRemoteActionParser;
    private final RemoteChangesProbeHandler   mRemoteChangesProbeHandler;
    private final RemoteModifyPartStat        mRemoteModifyPartStat;
    private final FetchEmail                  mFetchEmail;
    private final RegisterChangesTrackerHandler mRegisterChangesTrackerHandler;
    private final ReportRemoteChangesHandler    mReportRemoteChangesHandler;
    private final Provisioning                mProvisioning;
    private final GetFreeBusyHandler          mFreeBusyHandler;
    private final GetAllLocalDevicesHandler   mGetAllLocalDevicesHandler;

    /**
     * Guice supplies every collaborator. Parameter order differs from field order, so wire each
     * one by name when adding one.
     */
    @Inject
    public ZxLinkMobileHandlerImpl(
            RemoteAuthenticationHelper remoteAuthenticationHelper,
            RemoteFolderHierarchyHelper remoteFolderHierarchyHelper,
            GetAllLocalDevicesHandler getAllLocalDevicesHandler,
            RemoteActionParser remoteActionParser,
            RegisterChangesTrackerHandler registerChangesTrackerHandler,
            ReportRemoteChangesHandler reportRemoteChangesHandler,
            RemoteChangesProbeHandler remoteChangesProbeHandler,
            RemoteModifyPartStat remoteModifyPartStat,
            FetchEmail fetchEmail,
            Provisioning provisioning,
            GetFreeBusyHandler freeBusyHandler
    ) {
        mRemoteAuthenticationHelper = remoteAuthenticationHelper;
        mRemoteFolderHierarchyHelper = remoteFolderHierarchyHelper;
        mGetAllLocalDevicesHandler = getAllLocalDevicesHandler;
        mRemoteActionParser = remoteActionParser;
        mRemoteChangesProbeHandler = remoteChangesProbeHandler;
        mRemoteModifyPartStat = remoteModifyPartStat;
        mFetchEmail = fetchEmail;
        mRegisterChangesTrackerHandler = registerChangesTrackerHandler;
        mReportRemoteChangesHandler = reportRemoteChangesHandler;
        mProvisioning = provisioning;
        mFreeBusyHandler = freeBusyHandler;
    }

    @Override
    public void execZxLink(ZELinkStream s, JSONObject input) throws Exception
    {
        // The action is read before the try, so a failure to get it is not logged by the catch
        // below.
        String action = input.getString("action");
        try
        {
            // Order matters where match predicates are used: an action accepted by an earlier
            // handler never reaches a later one. A new branch must not be shadowed by a broader
            // match above it.
            if(action.equals("remoteAction"))
            {
                // Only the stream is passed here, not the parsed input.
                mRemoteActionParser.handleRemoteAction(s);
            } else if(action.equals(RemoteModifyPartStat.name())) {
                // This is the only handler that is also given the provisioning service.
                mRemoteModifyPartStat.exec(s, input, mProvisioning);
            }
            else if (mRemoteAuthenticationHelper.match(action))
            {
                mRemoteAuthenticationHelper.exec(s, input);
            } else if (mRemoteFolderHierarchyHelper.match(action))
            {
                mRemoteFolderHierarchyHelper.exec(s, input);
            } else if(action.equals("remoteChangeProbe")) {
                mRemoteChangesProbeHandler.handleRequest(s);
            } else if(action.equals("fetchEmail")) {
                mFetchEmail.handleRequest(s);
            }else if(mRegisterChangesTrackerHandler.match(action)) {
                mRegisterChangesTrackerHandler.exec(s, input);
            } else if(mReportRemoteChangesHandler.match(action)) {
                mReportRemoteChangesHandler.exec(s, input);
            } else if(action.equals("getAllLocalDevices")) {
                mGetAllLocalDevicesHandler.exec(s, input);
            }else if(mFreeBusyHandler.match(action)) {
                mFreeBusyHandler.exec(s, input);
            }
        } catch (Exception ex) {
            // Logs the full exception text, then rethrows the same exception so the caller still
            // sees the failure.
            ZELog.mobile.warn(Utils.exceptionToString(ex));
            throw ex;
        }
    }
}
