/*
 * Holds one snapshot of per-user quota usage together with per-domain totals keyed by domain name,
 * and converts it to and from JSON. The JSON form has a "quota_usage" array and a "domain_data"
 * object. toJSON and fromJSON use the same keys, so a snapshot written by one can be read back by
 * the other.
 */
package com.jalretia.admin.quotausage;

import com.jalretia.admin.UserQuotaUsage;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Domain;

public class QuotaUsageData {
	/**
	 * Both fields are stored as given by the constructor. toJSON iterates them without null
	 * checks, while toString tolerates null.
	 */
	public final List<UserQuotaUsage> quotaUsageList;
	public final Map<String, DomainData> domainData;

	public QuotaUsageData(List<UserQuotaUsage> quotaUsageList, Map<String, DomainData> domainData)
	{
		this.quotaUsageList = quotaUsageList;
		this.domainData = domainData;
	}

	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		JSONArray quotaUsageArray = new JSONArray();
		for(UserQuotaUsage qu : quotaUsageList)
		{
			quotaUsageArray.put(qu.toJSON());
		}
		JSONObject domainMapObject = new JSONObject();
		for(String domain : domainData.keySet())
		{
			// Each domain becomes a property whose value is the JSON form of that domain's totals.
			domainMapObject.put(domain, domainData.get(domain).toJSON());
		}
		json.put("quota_usage", quotaUsageArray);
		json.put("domain_data", domainMapObject);
		return json;
	}

	public static QuotaUsageData fromJSON(JSONObject object) throws JSONException
	{
		List<UserQuotaUsage> quList = new ArrayList<UserQuotaUsage>();
		Map<String, DomainData> ddMap = new HashMap<String, DomainData>();
		JSONArray quArray = object.getJSONArray("quota_usage");
		JSONObject domainMapObject = object.getJSONObject("domain_data");
		int size = quArray.length();
		// Users are read back in array order, so the rebuilt list keeps the order toJSON wrote.
		for(int i = 0; i < size; i++)
		{
			JSONObject qu = quArray.getJSONObject(i);
			quList.add(UserQuotaUsage.fromJSON(qu));
		}
		for(String domain : domainMapObject.getNames())
		{
			JSONObject domainObject = domainMapObject.getJSONObject(domain);
			ddMap.put(domain, DomainData.fromJSON(domainObject));
		}
		return new QuotaUsageData(quList, ddMap);
	}

	/**
	 * Keeps only the totals half of each pair under the same domain name, drops the Domain half,
	 * and reuses the user list as is.
	 */
	public static QuotaUsageData createFromPairMap(List<UserQuotaUsage> quotaUsageList, Map<String, ZxPair<Domain, DomainData>> domainDataMap)
	{
		Map<String, DomainData> dd = new HashMap<String, DomainData>();
		for(String domainName : domainDataMap.keySet())
		{
			dd.put(domainName, domainDataMap.get(domainName).second());
		}
		return new QuotaUsageData(quotaUsageList, dd);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// The null checks let a partially filled instance still print. Domains are listed before
		// users.
		if (domainData != null) {
			for(String domain : domainData.keySet()) {
				builder.append("Domain: ")
					   .append(domain)
					   .append(":\n")
					   .append(domainData.get(domain))
					   .append("\n\n");
			}
		}
		if (quotaUsageList != null) {
			builder.append("Quota usage list:\n\n");
			for(UserQuotaUsage qu : quotaUsageList) {
				builder.append(qu).append("\n");
			}
		}
		return builder.toString();
	}
}
