/*
 * Routes SOAP requests from two namespaces to three injected handlers by the request's qualified
 * name, and registers itself with the SOAP service manager while the service runs. The constructor
 * fills a fixed map from request QName to handler, and getServices returns that map. start
 * registers this object with the manager and stop unregisters it. The map is complete before start
 * can be called, so the registered service always has all ten routes.
 */
package com.jalretia.mobile.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.switches.Service;
import com.jalretia.mobile.MobileClientSharedFolderSyncSoapHandler;
import com.jalretia.mobile.MobileClientSoapHandler;
import com.jalretia.mobile.soap.MobileWebSoapHandler;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.soap.QName;
import org.openzal.zal.soap.SoapHandler;
import org.openzal.zal.soap.SoapService;
import org.openzal.zal.soap.SoapServiceManager;

/**
 * A single instance means the object that stop unregisters is the same one that start registered.
 */
@Singleton
public class MobileSoapService implements SoapService, Service {
    /**
     * Returned as-is by getServiceName.
     */
    private static final String sServiceName = "SoapServlet";

    // Mobile soap services
    public final static String NAMESPACE = "urn:zimbraSync";
    /**
     * The request and response names all share NAMESPACE, but only the request names are put into
     * mHandlerMap, so only those appear in what getServices returns.
     */
    public final static QName ZXMOBILE_STATUS_REQUEST = new QName("GetDeviceStatusRequest", NAMESPACE);
    public final static QName ZXMOBILE_STATUS_RESPONSE = new QName("GetDeviceStatusResponse", NAMESPACE);
    public final static QName ZXMOBILE_REMOVE_REQUEST = new QName("RemoveDeviceRequest", NAMESPACE);
    public final static QName ZXMOBILE_REMOVE_RESPONSE = new QName("RemoveDeviceResponse", NAMESPACE);
    public final static QName ZXMOBILE_SUSPEND_REQUEST = new QName("SuspendDeviceRequest", NAMESPACE);
    public final static QName ZXMOBILE_SUSPEND_RESPONSE = new QName("SuspendDeviceResponse", NAMESPACE);
    public final static QName ZXMOBILE_RESUME_REQUEST = new QName("ResumeDeviceRequest", NAMESPACE);
    public final static QName ZXMOBILE_RESUME_RESPONSE = new QName("ResumeDeviceResponse", NAMESPACE);
    public final static QName ZXMOBILE_REMOTE_WIPE_REQUEST = new QName("RemoteWipeRequest", NAMESPACE);
    public final static QName ZXMOBILE_REMOTE_WIPE_RESPONSE = new QName("RemoteWipeResponse", NAMESPACE);

    /**
     * This second namespace covers the password and shared-folder-sync requests, which map to the
     * two client handlers and not to the web handler.
     */
    public final static String CLIENT_NAMESPACE = "urn:jalretiaClient";
    public final static QName ZXMOBILE_GET_SHARED_FOLDER_SYNC = new QName("GetSharedFolderSyncRequest", CLIENT_NAMESPACE);
    public final static QName ZXMOBILE_SET_SHARED_FOLDER_SYNC = new QName("SetSharedFolderSyncRequest", CLIENT_NAMESPACE);
    public final static QName ZXMOBILE_GET_DEVICE_PASSWORD = new QName("GetDevicePasswordRequest", CLIENT_NAMESPACE);
    public final static QName ZXMOBILE_SET_DEVICE_PASSWORD = new QName("SetDevicePasswordRequest", CLIENT_NAMESPACE);
    public final static QName ZXMOBILE_REMOVE_DEVICE_PASSWORD = new QName("RemoveDevicePasswordRequest", CLIENT_NAMESPACE);

    private final MobileClientSharedFolderSyncSoapHandler mClientSharedFolderSyncSoapHandler;
    private final SoapServiceManager                      mSoapServiceManager;
    private final MobileClientSoapHandler                 mClientSoapHandler;
    /**
     * Keyed by request QName and filled once in the constructor with ten entries; nothing in this
     * class changes it afterwards.
     */
    private final Map<QName, SoapHandler>                 mHandlerMap;

    @Inject
    public MobileSoapService(MobileWebSoapHandler               mobileWebSoapHandler,
                             MobileClientSoapHandler            mobileClientSoapHandler,
                             MobileClientSharedFolderSyncSoapHandler mobileClientSharedFolderSyncSoapHandler,
                             SoapServiceManager                 soapServiceManager)
    {
        mSoapServiceManager = soapServiceManager;
        mClientSoapHandler = mobileClientSoapHandler;
        mClientSharedFolderSyncSoapHandler = mobileClientSharedFolderSyncSoapHandler;

        // The initial capacity of 5 is below the ten entries put next, so the map grows while it
        // is being filled.
        mHandlerMap = new HashMap<QName, SoapHandler>(5);
        // The five device-management requests (wipe, status, remove, suspend, resume) all share
        // the one web handler.
        mHandlerMap.put(ZXMOBILE_REMOTE_WIPE_REQUEST, mobileWebSoapHandler);
        mHandlerMap.put(ZXMOBILE_STATUS_REQUEST, mobileWebSoapHandler);
        mHandlerMap.put(ZXMOBILE_REMOVE_REQUEST, mobileWebSoapHandler);
        mHandlerMap.put(ZXMOBILE_SUSPEND_REQUEST, mobileWebSoapHandler);
        mHandlerMap.put(ZXMOBILE_RESUME_REQUEST, mobileWebSoapHandler);
        // The three password requests go to the client handler, and the two shared-folder-sync
        // requests go to the sync handler.
        mHandlerMap.put(ZXMOBILE_GET_DEVICE_PASSWORD, mobileClientSoapHandler);
        mHandlerMap.put(ZXMOBILE_SET_DEVICE_PASSWORD, mobileClientSoapHandler);
        mHandlerMap.put(ZXMOBILE_REMOVE_DEVICE_PASSWORD, mobileClientSoapHandler);
        mHandlerMap.put(ZXMOBILE_GET_SHARED_FOLDER_SYNC, mobileClientSharedFolderSyncSoapHandler);
        mHandlerMap.put(ZXMOBILE_SET_SHARED_FOLDER_SYNC, mobileClientSharedFolderSyncSoapHandler);
    }

    @Override
    public Map<QName, ? extends SoapHandler> getServices()
    {
        // This returns the map itself, not a copy, so a caller that changes it also changes the
        // routes this service reports.
        return mHandlerMap;
    }

    @Override
    public String getServiceName()
    {
        return sServiceName;
    }

    @Override
    public boolean isAdminService()
    {
        // Reports these handlers to the manager as non-admin services.
        return false;
    }

    @Override
    public void start() throws Service.ServiceStartException {
        // This must stay paired with stop, which passes the same instance to unregister.
        mSoapServiceManager.register(this);
    }

    @Override
    public void stop() {
        mSoapServiceManager.unregister(this);
    }
}
