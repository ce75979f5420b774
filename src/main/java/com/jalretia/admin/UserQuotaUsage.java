/*
 * Holds one account's quota figures and resource flags, and converts them to and from a JSON
 * object with fixed short keys. Equality and hashing use all six fields.
 */
package com.jalretia.admin;

import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

import org.openzal.zal.AccountQuotaInfo;
import org.openzal.zal.QuotaUsage;
import org.openzal.zal.exceptions.ZimbraException;

import java.util.Objects;

public class UserQuotaUsage
{
	public static String FIELD_NAME = "name";
	public static String FIELD_USED = "used";
	public static String FIELD_LIMIT = "limit";
	public static String FIELD_IS_SYSTEM = "issys";
	public static String FIELD_ID = "id";
	public static String FIELD_IS_CALENDAR = "iscal";


	public String mName;
	public String mId;
	/**
	 * Package-private, so code outside the package reads them only through the getters.
	 */
	long mUsed;
	long mLimit;

	public boolean mIsSystemResource;
	public boolean mIsCalendarResource;

	public String getName()
	{
		return mName;
	}

	public String getId()
	{
		return mId;
	}

	public long getUsed()
	{
		return mUsed;
	}

	public long getLimit()
	{
		return mLimit;
	}

	/**
	 * This constructor and the next two leave both resource flags false.
	 */
	public UserQuotaUsage(AccountQuotaInfo quotaInfo) throws ZimbraException
	{
		mName = quotaInfo.getName();
		mId = quotaInfo.getId();
		mUsed = quotaInfo.getQuotaUsed();
		mLimit = quotaInfo.getQuotaLimit();
	}

	public UserQuotaUsage(QuotaUsage qu)
	{
		mName = qu.getName();
		mId = qu.getId();
		mUsed = qu.getUsed();
		mLimit = qu.getLimit();
	}

	public UserQuotaUsage(String name, String id, long used, long limit)
	{
		mName = name;
		mId = id;
		mUsed = used;
		mLimit = limit;
	}

	public UserQuotaUsage(String name, String id, long used, long limit, boolean isSystemResource, boolean isCalendarResource)
	{
		mName = name;
		mId = id;
		mUsed = used;
		mLimit = limit;
		mIsSystemResource   = isSystemResource;
		mIsCalendarResource = isCalendarResource;
	}

	/**
	 * For name "u@x", used 10 and limit 100 this gives "{u@x: 10/100}"; the id and flags are left
	 * out.
	 */
	public String toString() {
		return "{"+mName+": "+mUsed + "/"+mLimit+"}";
	}

	/**
	 * Writes all six fields under the FIELD_* keys, so `fromJSON` can rebuild an equal object.
	 */
	public JSONObject toJSON() {
		final JSONObject jSon = new JSONObject();
		jSon.put(FIELD_USED, mUsed);
		jSon.put(FIELD_LIMIT, mLimit);
		jSon.put(FIELD_IS_SYSTEM, mIsSystemResource);
		jSon.put(FIELD_IS_CALENDAR, mIsCalendarResource);
		jSon.put(FIELD_ID, mId);
		jSon.put(FIELD_NAME, mName);

		return jSon;
	}

	/**
	 * Reads all six keys with getters that are declared to throw JSONException, so incomplete
	 * input fails instead of defaulting. The system flag is stored as the first flag and the
	 * calendar flag as the second.
	 */
	public static UserQuotaUsage fromJSON(final JSONObject jSon) throws JSONException {
		final String name = jSon.getString(FIELD_NAME);
		final String id   = jSon.getString(FIELD_ID);
		final long   used = jSon.getLong  (FIELD_USED);
		final long   lim  = jSon.getLong  (FIELD_LIMIT);
		final boolean isAnalyticsResource = jSon.getBoolean (FIELD_IS_SYSTEM);
		final boolean isCalendarResource  = jSon.getBoolean(FIELD_IS_CALENDAR);
		return new UserQuotaUsage(name, id, used, lim, isAnalyticsResource, isCalendarResource);
	}

	/**
	 * Compares every field, so two usages that differ only in a flag are not equal.
	 */
	public boolean equals(Object other_) {
		if(this == other_) return true;
		if(!(other_ instanceof UserQuotaUsage)) return false;
		final UserQuotaUsage x = (UserQuotaUsage) other_;
		return  mName.equals(x.mName) &&
		        mId.  equals(x.mId  ) &&
		        mLimit == x.mLimit     &&
		        mUsed  == x.mUsed     &&
		        mIsCalendarResource == x.mIsCalendarResource &&
		        mIsSystemResource   == x.mIsSystemResource
		;
	}

	/**
	 * Hashes the same six fields that `equals` compares, so equal objects get equal hashes in sets
	 * and maps.
	 */
	public int hashCode() {
		return Objects.hash(mName, mId, mUsed, mLimit, mIsCalendarResource, mIsSystemResource);
	}
}
