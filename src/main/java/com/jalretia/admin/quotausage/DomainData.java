/*
 * Holds eight long counters describing one domain's quota usage and converts them three ways: to
 * an aligned text block, to a JSONObject, and back from one. toJSON and fromJSON both use the
 * FIELD_* keys, so an object written by toJSON can be read back by fromJSON. DomainsQuotaField
 * resolves user-supplied names to these same keys. The exporters then read a single value out of
 * toJSON's output with that key.
 */
package com.jalretia.admin.quotausage;

import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

public class DomainData {
	public long totAccountsOnDomain;
	public long totUsedSpaceOnDomain;
	public long systemResources;
	public long calendarResources;
	public long totAccountsWithUnlimitedSpace;
	public long totAvailableSpaceOnDomain;
	public long totUsedSpaceOnDomainByUnlimitedUsers;
	public long maxAccountsOnDomain;

	/**
	 * These are the JSON keys shared by toJSON, fromJSON and DomainsQuotaField. They are not
	 * final, so code that reassigns one changes the key used by every later call on all three.
	 */
	public static String FIELD_TOT_ACCOUNTS = "totAccountsOnDomain";
	public static String FIELD_TOT_USED_SPACE = "totUsedSpaceOnDomain";
	public static String FIELD_SYSTEM_RESOURCES = "systemResources";
	public static String FIELD_CALENDAR_RESOURCES = "calendarResources";
	public static String FIELD_ACCOUNT_WITH_UNLIMITED_SPACE = "totAccountsWithUnlimitedSpace";
	public static String FIELD_AVAILABLE_SPACE = "totAvailableSpaceOnDomain";
	public static String FIELD_USED_SPACE_BY_UNLIMITED_USERS = "totUsedSpaceOnDomainByUnlimitedUsers";
	public static String FIELD_MAX_ACCOUNT = "maxAccountsOnDomain";

	/**
	 * All eight arguments are positional longs in field order, so two swapped arguments still
	 * compile and simply land in the wrong fields.
	 */
	public DomainData(long totAccountsOnDomain, long totUsedSpaceOnDomain,
			long systemResources, long calendarResources,
			long totAccountsWithUnlimitedSpace, long totAvailableSpaceOnDomain,
			long totUsedSpaceOnDomainByUnlimitedUsers, long maxAccountsOnDomain) {
		this.totAccountsOnDomain = totAccountsOnDomain;
		this.totUsedSpaceOnDomain = totUsedSpaceOnDomain;
		this.systemResources = systemResources;
		this.calendarResources = calendarResources;
		this.totAccountsWithUnlimitedSpace = totAccountsWithUnlimitedSpace;
		this.totAvailableSpaceOnDomain = totAvailableSpaceOnDomain;
		this.totUsedSpaceOnDomainByUnlimitedUsers = totUsedSpaceOnDomainByUnlimitedUsers;
		this.maxAccountsOnDomain = maxAccountsOnDomain;
	}

	/**
	 * Leaves every counter at zero; fromJSON starts from this and then overwrites each field.
	 */
	public DomainData() {
	}

	/**
	 * Each label is padded with leading spaces to the width of the longest one, "Used space by
	 * unlimited accounts: ", so the values line up in one column. Every line, the last included,
	 * ends with "\n".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("          Tot accounts on domain: ")
				.append(totAccountsOnDomain).append("\n");
		sb.append("        Tot used space on domain: ")
				.append(totUsedSpaceOnDomain).append("\n");
		sb.append("               Tot sys resources: ")
				.append(systemResources).append("\n");
		sb.append("     Tot cal resources on domain: ")
				.append(calendarResources).append("\n");
		sb.append("   Accounts with unlimited space: ")
				.append(totAccountsWithUnlimitedSpace).append("\n");
		sb.append("       Available space on domain: ")
				.append(totAvailableSpaceOnDomain).append("\n");
		sb.append("Used space by unlimited accounts: ")
				.append(totUsedSpaceOnDomainByUnlimitedUsers).append("\n");
		sb.append("          Max accounts on domain: ")
				.append(maxAccountsOnDomain).append("\n");

		return sb.toString();
	}

	/**
	 * Writes each field under its FIELD_* key. Exporters look up one of these keys on the returned
	 * object, so renaming a key here also changes what those lookups find.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put(FIELD_TOT_ACCOUNTS, totAccountsOnDomain);
		json.put(FIELD_TOT_USED_SPACE, totUsedSpaceOnDomain);
		json.put(FIELD_SYSTEM_RESOURCES, systemResources);
		json.put(FIELD_CALENDAR_RESOURCES, calendarResources);
		json.put(FIELD_ACCOUNT_WITH_UNLIMITED_SPACE,
				totAccountsWithUnlimitedSpace);
		json.put(FIELD_AVAILABLE_SPACE, totAvailableSpaceOnDomain);
		json.put(FIELD_USED_SPACE_BY_UNLIMITED_USERS,
				totUsedSpaceOnDomainByUnlimitedUsers);
		json.put(FIELD_MAX_ACCOUNT, maxAccountsOnDomain);

		return json;
	}

	/**
	 * Reads each of the eight keys with getLong into a fresh zeroed instance. It declares
	 * JSONException, which callers must handle for input that does not hold these keys as numbers.
	 */
	public static DomainData fromJSON(JSONObject json) throws JSONException {
		DomainData dd = new DomainData();

		dd.totAccountsOnDomain = json.getLong(FIELD_TOT_ACCOUNTS);
		dd.totUsedSpaceOnDomain = json.getLong(FIELD_TOT_USED_SPACE);
		dd.systemResources = json.getLong(FIELD_SYSTEM_RESOURCES);
		dd.calendarResources = json.getLong(FIELD_CALENDAR_RESOURCES);
		dd.totAccountsWithUnlimitedSpace = json
				.getLong(FIELD_ACCOUNT_WITH_UNLIMITED_SPACE);
		dd.totAvailableSpaceOnDomain = json.getLong(FIELD_AVAILABLE_SPACE);
		dd.totUsedSpaceOnDomainByUnlimitedUsers = json
				.getLong(FIELD_USED_SPACE_BY_UNLIMITED_USERS);
		dd.maxAccountsOnDomain = json.getLong(FIELD_MAX_ACCOUNT);

		return dd;
	}
}
