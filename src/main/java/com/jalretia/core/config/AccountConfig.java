/*
 * Loads an account's configuration, stored as a JSON string in mailbox metadata, into a JSONObject
 * and offers typed reads of its keys. The constructor loads it through populateObjectMap. A load
 * error is logged and replaced by an empty object. An empty object gets the current revision so
 * that it passes the check that follows. refresh reruns the same load later.
 */
package com.jalretia.core.config;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.AccountConfigError;
import com.jalretia.lib.Error.RetrievingKeyOnMboxError;
import com.jalretia.lib.Error.UnableToFindConfigRevisionError;
import com.jalretia.lib.Error.UnableToFindKeyOnMboxMetadataError;
import com.jalretia.lib.Error.UnableToParseJSONStringError;
import com.jalretia.lib.Error.UnableToRetrieveAccountForMailboxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.engine.ItemId;

import java.util.HashSet;
import java.util.Set;

import org.openzal.zal.Mailbox;
import org.openzal.zal.Metadata;
import org.openzal.zal.OperationContext;
import org.openzal.zal.exceptions.ZimbraException;

public class AccountConfig
{
	protected final Mailbox mMbox;
	protected       JSONObject        mObjectMap;
	private         String            mJsonString;

	public AccountConfig(Mailbox mbox)
	{
		mMbox = mbox;
		try {
			populateObjectMap();
		}
		catch(AccountConfigError e) {
			ZELog.core.warn(e.getMessage());
			mObjectMap = new JSONObject();
			mJsonString = "";
		}
		catch(UnableToParseJSONStringError e) {
			ZELog.core.warn(e.getMessage());
			mObjectMap = new JSONObject();
			mJsonString = "";
		}

		if(mObjectMap.isEmpty()){
			AccountConfigKey revision = AccountConfigKeys.CONFIG_REVISION;
			mObjectMap.put(revision.getKey(), AccountConfigKeys.CURRENT_REVISION);
		}

		if(getConfigRevision() < AccountConfigKeys.CURRENT_REVISION){
			// Any stored revision below CURRENT_REVISION, such as 0 left before migration, makes
			// construction fail.
			throw new IllegalStateException("Invalid account config revision for account " + mbox.getAccountId());
		}
	}

	public Mailbox getMailbox()
	{
		return mMbox;
	}

	/**
	 * Starts from an empty map, so a throw in any later step leaves the map empty while
	 * mJsonString keeps its earlier value; missing metadata ends with both empty.
	 */
	private void populateObjectMap() throws AccountConfigError, UnableToParseJSONStringError
	{
		mObjectMap = new JSONObject();

		final OperationContext ctxt;
		try {
			ctxt = new OperationContext(mMbox.getAccount());
		} catch(ZimbraException e) {
			throw new UnableToRetrieveAccountForMailboxError(mMbox.getId());
		}

		final Metadata mdata;
		try {
			mdata = mMbox.getConfig(ctxt, AccountConfigKeys.CONFIG_KEY);
		} catch (ZimbraException e) {
			throw new RetrievingKeyOnMboxError(AccountConfigKeys.CONFIG_KEY, mMbox.getId(), e.getMessage());
		}

		if (mdata == null) {
			ZELog.core.debug("Empty AccountConfig on mailbox " + mMbox.getId());
			mObjectMap = new JSONObject();
			mJsonString = "";
			return;
		}

		String jsonConfig;
		try {
			// A metadata entry without the JSON key yields "{}", which parses to an empty object
			// and then fails the revision check below with -1.
			jsonConfig = mdata.get(AccountConfigKeys.JSON_KEY, "{}");
		} catch (ZimbraException e) {
			throw new UnableToFindKeyOnMboxMetadataError(AccountConfigKeys.JSON_KEY, mMbox.getId(), e.getMessage());
		}

		try {
			mObjectMap = JSONObject.fromString(jsonConfig);
			mJsonString = jsonConfig;
		} catch(JSONException e) {
			throw new UnableToParseJSONStringError(jsonConfig, e.getMessage());
		}

		if (getConfigRevision() < 0) {
			throw new UnableToFindConfigRevisionError(mJsonString);
		}
	}

	public int getConfigRevision()
	{
		return getIntegerValue(AccountConfigKeys.CONFIG_REVISION);
	}

	public String getMobilePassword(){
		return getStringValue(AccountConfigKeys.MOBILE_PASSWORD);
	}

	public Set<ItemId> getAllowedSharedFolders(){
		return getItemIdList(AccountConfigKeys.ALLOWED_SHARED_FOLDERS);
	}

	public JSONObject dumpJSON()
	{
		return new JSONObject(mObjectMap);
	}

	public Container dumpAttrs()
	{
		return ZEUtils.buildContainer(mObjectMap);
	}

	public String getJsonString()
	{
		return mJsonString;
	}

	private int getIntegerValue(AccountConfigKey<Integer> key){
		// Passes the key's default to optInt, so the revision's default is -1.
		return mObjectMap.optInt(key.getKey(), key.getDefaultValue());
	}

	private boolean getBooleanValue(AccountConfigKey<Boolean> key) {
		return mObjectMap.optBoolean(key.getKey(), key.getDefaultValue());
	}

	private String getStringValue(AccountConfigKey<String> key) {
		// A null from getString becomes an empty string rather than the key's declared default.
		String value = mObjectMap.getString(key.getKey());
		return value != null ? value : "";
	}

	private Set<ItemId> getItemIdList(AccountConfigKey<Set<ItemId>> key){
		JSONArray array;
		try {
			// If getJSONArray throws, the key's default, an empty set, is returned; otherwise each
			// string element is parsed with ItemId.fromString and duplicates collapse.
			array = mObjectMap.getJSONArray(key.getKey());
		} catch (JSONException e) {
			return key.getDefaultValue();
		}
		Set<ItemId> allowedSharedFolders = new HashSet<>(array.length());
		for(int n = 0; n < array.length(); n++){
			allowedSharedFolders.add(ItemId.fromString(array.getString(n)));
		}
		return allowedSharedFolders;
	}

	/**
	 * Refresh this object with the JSON value stored in the mailbox metadata
	 *
	 * @return true if the refresh was successful, false otherwise
	 */
	public boolean refresh()
	{
		// Catches every exception, including runtime ones from the revision check, so callers only
		// see the boolean.
		try {
			populateObjectMap();
		} catch (Exception e) {
			ZELog.core.warn("Cannot refresh config data: " + e.getMessage());
			return false;
		}
		return true;
	}
}
