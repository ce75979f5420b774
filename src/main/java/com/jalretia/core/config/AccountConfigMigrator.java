/*
 * Upgrades one mailbox's account config JSON to the current revision and writes it back to mailbox
 * metadata. migrate reads the revision, applies each step from that revision on, and stamps the
 * current revision. It saves only when the JSON text changed or when restoring.
 */
package com.jalretia.core.config;

import com.jalretia.lib.Error.UnableToSaveConfigurationOnMailboxError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;

import org.openzal.zal.Mailbox;
import org.openzal.zal.Metadata;
import org.openzal.zal.OperationContext;
import org.openzal.zal.exceptions.ZimbraException;

public class AccountConfigMigrator {
	public static final String OLD_MOBILE_PASSWORD_KEY = "jalretia_mobile_password";
	private Mailbox  mMbox;
	private JSONObject mConfig;
	private String     mPreviousConfig;

	public AccountConfigMigrator(Mailbox mbox, JSONObject config) {
		mMbox = mbox;
		mConfig = config;
		mPreviousConfig = config.toString();
	}

	public void migrate() throws ZxError {
		migrate(false);
	}

	public void migrate(boolean isRestore) throws ZxError {
		// Unlike AccountConfig, this reads a missing revision as 0, so an empty config takes the
		// revision 0 step.
		int configRevision = getIntegerValue(AccountConfigKeys.CONFIG_REVISION, 0);
		if (configRevision < AccountConfigKeys.CURRENT_REVISION) {
			switch (configRevision) {
				case 0:
					// Revision 0 copies the mobile password from the older metadata entry into the
					// JSON; case 0 falls through, so steps added for later revisions would run
					// after it.
					Metadata meta = getMetadataFromKey("ZxMobile", "");
					String mobilePassword = meta.get(OLD_MOBILE_PASSWORD_KEY, "");
					mConfig.put(AccountConfigKeys.MOBILE_PASSWORD.getKey(), mobilePassword);
				default:
					break;
			}
			mConfig.put(AccountConfigKeys.CONFIG_REVISION.getKey(), AccountConfigKeys.CURRENT_REVISION);
		}

		// Example: "{}" gains mobilePassword and configRevision 1, differs from the saved text and
		// is saved; an up-to-date config is saved only on restore.
		if (isRestore || !mPreviousConfig.equals(mConfig.toString())) {
			save();
		}
	}

	private Metadata getMetadataFromKey(String key, Object defaultValue) {
		Metadata meta = null;
		try {
			OperationContext operationContext = new OperationContext(mMbox.getAccount());
			meta = mMbox.getConfig(operationContext, key);
		} catch (ZimbraException e) {
			ZELog.core.debug("Cannot retrieve metadata for key " + key + ". Fallback to default config value.");
		}
		// A read failure or absent entry gives metadata holding only the key itself, so the
		// password lookup then falls back to an empty string.
		if (meta == null) {
			meta = new Metadata().put(key, defaultValue);
		}
		return meta;
	}

	private int getIntegerValue(AccountConfigKey<Integer> key, int defaultValue){
		return mConfig.optInt(key.getKey(), defaultValue);
	}

	private boolean getBooleanValue(AccountConfigKey<Boolean> key) {
		return mConfig.optBoolean(key.getKey(), key.getDefaultValue());
	}

	private String getStringValue(AccountConfigKey<String> key) {
		return mConfig.getString(key.getKey());
	}


	private void save() throws ZxError {
		try {
			final OperationContext ctxt = new OperationContext(mMbox.getAccount());
			// Existing metadata is reused so other entries under the config key survive; only the
			// JSON entry is replaced.
			Metadata data = mMbox.getConfig(ctxt, AccountConfigKeys.CONFIG_KEY);
			if (data == null) {
				data = new Metadata();
			}
			data.put(AccountConfigKeys.JSON_KEY, mConfig.toString());
			mMbox.setConfig(ctxt, AccountConfigKeys.CONFIG_KEY, data);
		} catch (Exception ex) {
			ZxError newEx = new UnableToSaveConfigurationOnMailboxError(mMbox.getId());
			newEx.initCause(ex);
			throw newEx;
		}
	}
}
