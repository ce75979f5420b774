/*
 * Matches a user quota field name against spaceUsedAccounts, ignoring case, and maps it to
 * UserQuotaUsage.FIELD_USED. An empty name becomes an empty field, and any other name is rejected
 * with QuotaFileFieldNotExists tagged user.
 */
package com.jalretia.admin.quotausage;

import com.jalretia.admin.UserQuotaUsage;
import com.jalretia.lib.Error.QuotaFileFieldNotExists;
import com.jalretia.lib.Error.ZxError;

public class UsersQuotaField implements QuotaField
{
    public static String SPACE_USED = "spaceUsedAccounts";
    private final String mField;

    public UsersQuotaField(String fieldName) throws ZxError
    {
        if (SPACE_USED.equalsIgnoreCase(fieldName))
        {
            mField = UserQuotaUsage.FIELD_USED;
        }
        else if (fieldName.isEmpty())
        {
            mField = "";
        }
        else
        {
            throw new QuotaFileFieldNotExists(fieldName, "user");
        }
    }

    @Override
    public String getFieldName()
    {
        return mField;
    }
}
