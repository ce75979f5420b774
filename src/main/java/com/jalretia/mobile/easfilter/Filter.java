/*
 * A rule for choosing which sync protocol versions a client may use. It holds a rule matched
 * against account and user agent, a set of versions, a mode that combines those versions with the
 * currently enabled ones, and a blocking flag. Filters round-trip through a JSON string via toJSON
 * and fromJSON, and also expose string forms for printing.
 */
package com.jalretia.mobile.easfilter;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.mobile.easfilter.modes.FilterMode;
import com.jalretia.mobile.easfilter.modes.FilterModeFactory;
import com.jalretia.mobile.easfilter.rules.FilterRule;
import com.jalretia.mobile.easfilter.rules.FilterRuleDeserializer;
import com.jalretia.mobile.easfilter.rules.FilterRuleSerializer;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.openzal.zal.Account;

public class Filter {
    private final FilterMode            mMode;
    private final Set<EasVersion>   mEASVersions;
    private final FilterRule mRule;
    private final boolean            mIsBlocking;

    /**
     * Protected so that the blocking flag is set to true only through BlockingFilter, since the
     * public constructor always passes false.
     */
    protected Filter(FilterMode filterMode, Set<EasVersion> easVersions, FilterRule filterRule, boolean isBlocking)
    {
        mMode = filterMode;
        mEASVersions = easVersions;
        mRule = filterRule;
        mIsBlocking = isBlocking;
    }

    public Filter(FilterMode filterMode, Set<EasVersion> easVersions, FilterRule filterRule)
    {
        this(filterMode, easVersions, filterRule, false);
    }

    /**
     * The blocking flag is not compared, so a BlockingFilter and a plain Filter with equal mode,
     * versions and rule are equal. hashCode sums the same three parts, which keeps the two
     * consistent.
     */
    @Override
    public boolean equals(Object obj)
    {
        if(!(obj instanceof Filter))
        {
            return false;
        }
        Filter other = (Filter) obj;
        return mEASVersions.equals(other.mEASVersions)
            && mRule.equals(other.mRule)
            && mMode.equals(other.mMode);
    }

    @Override
    public int hashCode()
    {
        return mEASVersions.hashCode()
             + mRule.hashCode()
             + mMode.hashCode();
    }

    /**
     * Delegates to the mode, passing this filter's versions and the caller's current set. The mode
     * decides how the two combine.
     */
    public Collection<EasVersion> getActualEASVersions(Set<EasVersion> enabledVersions)
    {
        return mMode.getActualEASVersions(mEASVersions, enabledVersions);
    }

    public boolean isRuleSatisfied(Account account, String userAgent)
    {
        return mRule.match(account, userAgent);
    }

    public String toJSON()
    {
        JSONArray jArray = new JSONArray();
        for(EasVersion version : mEASVersions)
        {
            jArray.put(version.toString());
        }
        JSONObject jFilter = new JSONObject();
        jFilter.put("easversions", jArray);
        jFilter.put("filtermode", mMode.serialize());
        // The rule is stored as a nested JSON string, which fromJSON hands back to
        // FilterRuleDeserializer.
        jFilter.put("filterrule", new FilterRuleSerializer(mRule).toJSONString());
        jFilter.put("isblocking", isBlocking());
        return jFilter.toString();
    }

    public static Filter fromJSON(String serialized) throws IOException, JSONException
    {
        JSONObject jsonRoot = JSONObject.fromString(serialized);
        JSONArray jsonVersions = jsonRoot.getJSONArray("easversions");
        Set<EasVersion> easVersions = new HashSet<EasVersion>();
        for(int i = 0; i < jsonVersions.length(); i ++)
        {
            // Versions are collected in a set, so repeated entries collapse to one.
            easVersions.add(new EasVersion(jsonVersions.getString(i)));
        }

        FilterRule rule = new FilterRuleDeserializer(jsonRoot.getString("filterrule")).fromJSONString();
        // A missing "filtermode" falls back to "fixed" and a missing "isblocking" to false. JSON
        // lacking those keys still loads, as a non-blocking filter of that mode.
        String modeName = jsonRoot.optString("filtermode", "fixed");

        FilterMode mode;
        try {
            mode = new FilterModeFactory().fromString(modeName);
        } catch (Exception e) {
            // Any factory failure surfaces as an IOException, with the cause kept.
            throw new IOException(e);
        }

        boolean isBlocking = jsonRoot.optBoolean("isblocking", false);
        if (isBlocking) {
            return new BlockingFilter(mode, easVersions, rule);
        } else {
            return new Filter(mode, easVersions, rule);
        }
    }

    public String getRuleString() {
        return mRule.toString();
    }

    public String getFilterEASVersions() {
        StringBuilder stringBuilder = new StringBuilder(32);
        for(EasVersion easVersion : mEASVersions) {
            stringBuilder.append(easVersion.toString()).append(",");
        }
        // Drops the trailing comma. At least one version is expected, since an empty set makes
        // substring(0, -1) throw. Order follows set iteration, not insertion.
        return stringBuilder.substring(0, stringBuilder.length() - 1);
    }

    public FilterMode getMode() { return mMode; }
    public boolean isBlocking() { return mIsBlocking; }
}
