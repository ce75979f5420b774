/*
 * Turns a caller-supplied name into the matching DomainData JSON key, which getFieldName returns
 * so exporters can look that key up in DomainData.toJSON output. Matching ignores case and tries
 * eight accepted names in order. Two accepted names differ from their key:
 * "systemResourcesOnDomain" yields "systemResources" and "calendarResourcesOnDomain" yields
 * "calendarResources".
 */
package com.jalretia.admin.quotausage;

import com.jalretia.lib.Error.QuotaFileFieldNotExists;

public class DomainsQuotaField implements QuotaField {
	public static String TOT_ACCOUNTS = "totAccountsOnDomain";
	public static String TOT_USED_SPACE = "totUsedSpaceOnDomain";
	public static String SYS_RESOURCES = "systemResourcesOnDomain";
	public static String CALENDAR_RESOURCES = "calendarResourcesOnDomain";
	public static String TOT_ACCOUNTS_WITH_UNLIMITED_SPACE = "totAccountsWithUnlimitedSpace";
	public static String TOT_AVAILABLE_SPACE = "totAvailableSpaceOnDomain";
	public static String TOT_USED_SPACE_BY_UNLIMITED_USER = "totUsedSpaceOnDomainByUnlimitedUsers";
	public static String MAX_ACCOUNTS = "maxAccountsOnDomain";

	private final String mField;

	/**
	 * Example: "TOTUSEDSPACEONDOMAIN" matches TOT_USED_SPACE and stores "totUsedSpaceOnDomain". A
	 * null name fails every equalsIgnoreCase test and then throws NullPointerException at isEmpty.
	 */
	public DomainsQuotaField(String fieldName) throws QuotaFileFieldNotExists {
		if (TOT_ACCOUNTS.equalsIgnoreCase(fieldName))
			mField = DomainData.FIELD_TOT_ACCOUNTS;
		else if (TOT_USED_SPACE.equalsIgnoreCase(fieldName))
			mField = DomainData.FIELD_TOT_USED_SPACE;
		else if (SYS_RESOURCES.equalsIgnoreCase(fieldName))
			mField = DomainData.FIELD_SYSTEM_RESOURCES;
		else if (CALENDAR_RESOURCES.equalsIgnoreCase(fieldName))
			mField = DomainData.FIELD_CALENDAR_RESOURCES;
		else if (TOT_ACCOUNTS_WITH_UNLIMITED_SPACE.equalsIgnoreCase(fieldName))
			mField = DomainData.FIELD_ACCOUNT_WITH_UNLIMITED_SPACE;
		else if (TOT_AVAILABLE_SPACE.equalsIgnoreCase(fieldName))
			mField = DomainData.FIELD_AVAILABLE_SPACE;
		else if (TOT_USED_SPACE_BY_UNLIMITED_USER.equalsIgnoreCase(fieldName))
			mField = DomainData.FIELD_USED_SPACE_BY_UNLIMITED_USERS;
		else if (MAX_ACCOUNTS.equalsIgnoreCase(fieldName))
			mField = DomainData.FIELD_MAX_ACCOUNT;
		else {
			// an empty name is accepted and means no field
			if (!fieldName.isEmpty())
				throw new QuotaFileFieldNotExists(fieldName, "domain");
			else
				mField = "";
		}
	}

	/**
	 * Returns one of the DomainData FIELD_* values, or "" when the constructor was given an empty
	 * name.
	 */
	@Override
	public String getFieldName() {
		return mField;
	}
}
