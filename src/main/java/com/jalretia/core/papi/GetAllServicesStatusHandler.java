/*
 * Reports, for five modules (admin, backup, chat, mobile, powerstore), whether each is switched on
 * right now and whether its properties say it is enabled at startup. Each module has an injected
 * switch holder and an injected properties object. handle reads the pair for each module and nests
 * the two booleans under a fixed key such as ZxAdmin. Nothing is cached, so every call reflects
 * the switch state at the moment of the request.
 */
package com.jalretia.core.papi;

import com.google.inject.Inject;
import com.jalretia.admin.properties.AdminProperties;
import com.jalretia.admin.services.AdminModuleSwitches;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.backup.services.BackupModuleSwitches;
import com.jalretia.chat.properties.ChatProperties;
import com.jalretia.chat.services.ChatModuleSwitches;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.mobile.properties.MobileProperties;
import com.jalretia.mobile.services.MobileModuleSwitches;
import com.jalretia.powerstore.properties.PowerstoreProperties;
import com.jalretia.powerstore.services.PowerstoreModuleSwitches;

public class GetAllServicesStatusHandler extends ZEPAPIHandler
{
    /**
     * Switches and properties come in one pair per module. Adding a module means adding both
     * fields, both constructor parameters and a matching block in handle.
     */
    private final AdminModuleSwitches         mAdminModuleSwitches;
    private final AdminProperties             mAdminProperties;
    private final BackupModuleSwitches        mBackupModuleSwitches;
    private final BackupProperties            mBackupProperties;
    private final ChatModuleSwitches          mChatModuleSwitches;
    private final ChatProperties              mChatProperties;
    private final MobileModuleSwitches        mMobileModuleSwitches;
    private final MobileProperties            mMobileProperties;
    private final PowerstoreModuleSwitches    mPowerstoreModuleSwitches;
    private final PowerstoreProperties        mPowerstoreProperties;

    @Inject
    public GetAllServicesStatusHandler(
        AdminModuleSwitches          adminModuleSwitches,
        AdminProperties              adminProperties,
        BackupModuleSwitches         backupModuleSwitches,
        BackupProperties             backupProperties,
        ChatModuleSwitches           chatModuleSwitches,
        ChatProperties               chatProperties,
        MobileModuleSwitches         mobileModuleSwitches,
        MobileProperties             mobileProperties,
        PowerstoreModuleSwitches     powerstoreModuleSwitches,
        PowerstoreProperties         powerstoreProperties
    ){
        mAdminModuleSwitches         = adminModuleSwitches;
        mAdminProperties             = adminProperties;
        mBackupModuleSwitches        = backupModuleSwitches;
        mBackupProperties            = backupProperties;
        mChatModuleSwitches          = chatModuleSwitches;
        mChatProperties              = chatProperties;
        mMobileModuleSwitches        = mobileModuleSwitches;
        mMobileProperties            = mobileProperties;
        mPowerstoreModuleSwitches    = powerstoreModuleSwitches;
        mPowerstoreProperties        = powerstoreProperties;
    }

    @Override
    public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
        ZEPAPIResponse response = new ZEPAPIResponse();

        JSONObject toRet = new JSONObject();
        JSONObject adminStatus = new JSONObject();

        adminStatus.put("running",                 mAdminModuleSwitches.getModuleSwitch().isOn());
        // Keep the key spelled "ModuleEnabledAtStartup"; it differs from the getter's "OnStartup"
        // wording, and clients read the key as written.
        adminStatus.put("ModuleEnabledAtStartup",  mAdminProperties.isModuleEnabledOnStartup());

        // The outer keys ZxAdmin, ZxBackup, ZxChat, ZxMobile and ZxPowerstore are fixed strings,
        // unrelated to any module-name lookup.
        toRet.put("ZxAdmin",  adminStatus );

        JSONObject backupStatus = new JSONObject();

        backupStatus.put("running",                 mBackupModuleSwitches.getModuleSwitch().isOn());
        backupStatus.put("ModuleEnabledAtStartup",  mBackupProperties.isModuleEnabledOnStartup()) ;

        toRet.put("ZxBackup", backupStatus);

        JSONObject chatStatus = new JSONObject();

        chatStatus.put("running",                 mChatModuleSwitches.getModuleSwitch().isOn());
        chatStatus.put("ModuleEnabledAtStartup",  mChatProperties.isModuleEnabledOnStartup()) ;

        toRet.put("ZxChat", chatStatus);

        JSONObject mobileStatus = new JSONObject();

        mobileStatus.put("running",                 mMobileModuleSwitches.getModuleSwitch().isOn());
        mobileStatus.put("ModuleEnabledAtStartup",  mMobileProperties.isModuleEnabledOnStartup());

        toRet.put("ZxMobile", mobileStatus);

        JSONObject powerstoreStatus = new JSONObject();

        powerstoreStatus.put("running",                 mPowerstoreModuleSwitches.getModuleSwitch().isOn());
        powerstoreStatus.put("ModuleEnabledAtStartup",  mPowerstoreProperties.isModuleEnabledOnStartup());

        toRet.put("ZxPowerstore", powerstoreStatus);

        // setResponse returns the response object, so setOk chains on the same instance that is
        // returned.
        return response.setResponse(toRet).setOk();
    }

    @Override
    public boolean needsModuleEnabled()
    {
        return false;
    }

    /**
     * Returns true for every context; the argument is not inspected.
     */
    @Override
    public boolean allowDelegatedAdmin(ZEPAPIContext ctx) {
        return true;
    }
}
