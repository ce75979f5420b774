/*
 * Declares where the account config lives in mailbox metadata, its current revision, and each
 * config key with its default.
 */
package com.jalretia.core.config;

import com.jalretia.mobile.v2.engine.ItemId;

import java.util.Collections;
import java.util.Set;

public class AccountConfigKeys{
	public static final int    CURRENT_REVISION = 1;
	public static final String CONFIG_KEY       = "accountConfig";
	public static final String JSON_KEY         = "jsonConfig";

	public static final AccountConfigKey<Boolean>      EAS_14_ENABLED = new AccountConfigKey<>("eas14Enabled", false);
	public static final AccountConfigKey<String>       MOBILE_PASSWORD = new AccountConfigKey<>("mobilePassword", "");
	/**
	 * The -1 default marks a missing revision, which AccountConfig rejects; the migrator instead
	 * reads a missing revision as 0.
	 */
	public static final AccountConfigKey<Integer>      CONFIG_REVISION = new AccountConfigKey<>("configRevision", -1);
	public static final AccountConfigKey<Set<ItemId>> ALLOWED_SHARED_FOLDERS = new AccountConfigKey<>("allowedSharedFolders", Collections.<ItemId>emptySet());
}
