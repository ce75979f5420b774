/*
 * Holds one admin activity report and turns it to and from JSON through Jackson. Class-level
 * autodetection is switched off, so only fields marked with @JsonProperty are written. Those are a
 * set of top-level totals and "most active" values, per-admin and per-domain stats maps, and sets
 * of server names and notified admins. Callers fill the server and notified-admin sets through the
 * add methods. isPartial and hasActions read the resulting state. equals compares the report field
 * by field through a null-safe helper.
 */
package com.jalretia.admin.report;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ZxAdminActivityReport implements Serializable {
    private static final ObjectReader sJsonReader = new ObjectMapper().reader(ZxAdminActivityReport.class);
    /**
     * Jackson writers are immutable and thread-safe, so one shared default writer serves toJSON
     * and writeJSON for every instance.
     */
    private static final ObjectWriter sJsonWriter = new ObjectMapper().writer();
    /**
     * Each JSON key is fixed by its annotation rather than by the field name, so renaming a field
     * leaves the output unchanged but editing a key changes the format readers see.
     */
    @JsonProperty(value = "most_active_admin")
    protected String mMostActiveAdmin = null;
    @JsonProperty(value = "most_active_admin_action_count")
    protected Long mMostActiveAdminActionCount = 0L;
    /**
     * The key is written exactly as given, with a capital L, and any reader of the output has to
     * match that spelling.
     */
    @JsonProperty(value = "last_Login_timestamp")
    protected Long mLastLoginTimestamp = 0L;
    @JsonProperty(value = "last_login_by_account")
    protected String mLastLoginByAccount = null;
    @JsonProperty(value = "tot_created_accounts")
    protected Long mTotCreatedAccounts = 0L;
    @JsonProperty(value = "tot_deleted_accounts")
    protected Long mTotDeletedAccounts = 0L;
    @JsonProperty(value = "tot_created_domains")
    protected Long mTotCreatedDomains = 0L;
    @JsonProperty(value = "tot_deleted_domains")
    protected Long mTotDeletedDomains = 0L;
    @JsonProperty(value = "tot_created_distribution_lists")
    protected Long mTotCreatedDistributionLists = 0L;
    @JsonProperty(value = "tot_deleted_distribution_lists")
    protected Long mTotDeletedDistributionLists = 0L;
    @JsonProperty(value = "most_active_client_ip_action_count")
    protected Long mMostActiveClientIPActionCount = 0L;
    @JsonProperty(value = "most_active_client_ip")
    protected String mMostActiveClientIP;
    /**
     * Starts as null rather than 0L, so with the default mapper it is written as JSON null until
     * something sets it.
     */
    @JsonProperty(value = "total_account_number")
    protected Long mTotAccountNumber = null;
    @JsonProperty(value = "admin_activity")
    protected Map<String, ZxAdminActivityStats> mAdminActivity = new HashMap<>();
    @JsonProperty(value = "domain_activity")
    protected Map<String, ZxDomainActivityStats> mDomainActivity = new HashMap<>();
    @JsonProperty(value = "missing_servers")
    protected Set<String> mMissingServerList = new HashSet<>();
    @JsonProperty(value = "empty_servers")
    protected Set<String> mEmptyServerList = new HashSet<>();
    /**
     * Primitive flag, so it is always written as true or false and is compared with != in equals.
     */
    @JsonProperty(value = "has_actions")
    protected boolean mHasActions = false;
    /**
     * Both action timestamps default to null, so a report with no recorded range writes null for
     * each.
     */
    @JsonProperty(value = "first_action_timestamp")
    protected Long mFirstActionTimestamp = null;
    @JsonProperty(value = "last_action_timestamp")
    protected Long mLastActionTimestamp = null;
    boolean isFilteredForDelegated = false;
    /**
     * Public and serialized, but equals does not compare it, so two reports that differ only in
     * notified admins are equal.
     */
    @JsonProperty(value = "notified_admins")
    public Set<String> mNotifiedAdmins = new HashSet<>();

    /**
     * Returns the field itself, so changes a caller makes to the set change this report.
     */
    public Set<String> getNotifiedAdmins() {
        return mNotifiedAdmins;
    }

    public void addNotifiedAdmin(final String admin) {
        this.mNotifiedAdmins.add(admin);
    }

    public void addMissingServer(final String server) {
        this.mMissingServerList.add(server);
    }

    public Set<String> getMissingServerList() {
        return this.mMissingServerList;
    }

    public Set<String> getEmptyServerList() {
        return this.mEmptyServerList;
    }

    /**
     * A report becomes partial as soon as one server is recorded through addMissingServer; servers
     * in the empty-server set do not affect this.
     */
    public boolean isPartial() {
        return !this.mMissingServerList.isEmpty();
    }

    public boolean hasActions() {
        return this.mHasActions;
    }

    /**
     * Serializes to a JSON string first and then parses that string into a JSONObject, so Jackson
     * and parser failures both propagate as checked exceptions.
     */
    public JSONObject toJSONOBject() throws JsonProcessingException, JSONException {
        return JSONObject.fromString(toJSON());
    }

    public String toJSON() throws JsonProcessingException {
        return sJsonWriter.writeValueAsString(this);
    }

    /**
     * Writes the same JSON that toJSON produces straight to the file; any write failure surfaces
     * as IOException.
     */
    public void writeJSON(final File file) throws IOException, JSONException {
        sJsonWriter.writeValue(file, this);
    }

    @Override
    public boolean equals(final Object object) {
        // The identity check short-circuits, and the instanceof test also rejects null.
        if (object == this) {
            return true;
        }
        if (!(object instanceof ZxAdminActivityReport)) {
            return false;
        }
        ZxAdminActivityReport other = (ZxAdminActivityReport) object;
        if (!objectsEqual(this.mMostActiveAdmin, other.mMostActiveAdmin)) {
            return false;
        }
        if (!objectsEqual(this.mMostActiveAdminActionCount, other.mMostActiveAdminActionCount)) {
            return false;
        }
        if (!objectsEqual(this.mLastLoginTimestamp, other.mLastLoginTimestamp)) {
            return false;
        }
        if (!objectsEqual(this.mLastLoginByAccount, other.mLastLoginByAccount)) {
            return false;
        }
        if (!objectsEqual(this.mTotCreatedAccounts, other.mTotCreatedAccounts)) {
            return false;
        }
        if (!objectsEqual(this.mTotDeletedAccounts, other.mTotDeletedAccounts)) {
            return false;
        }
        if (!objectsEqual(this.mTotCreatedDomains, other.mTotCreatedDomains)) {
            return false;
        }
        if (!objectsEqual(this.mTotDeletedDomains, other.mTotDeletedDomains)) {
            return false;
        }
        if (!objectsEqual(this.mTotCreatedDistributionLists, other.mTotCreatedDistributionLists)) {
            return false;
        }
        if (!objectsEqual(this.mTotDeletedDistributionLists, other.mTotDeletedDistributionLists)) {
            return false;
        }
        if (!objectsEqual(this.mMostActiveClientIPActionCount, other.mMostActiveClientIPActionCount)) {
            return false;
        }
        if (!objectsEqual(this.mMostActiveClientIP, other.mMostActiveClientIP)) {
            return false;
        }
        if (!objectsEqual(this.mTotAccountNumber, other.mTotAccountNumber)) {
            return false;
        }
        // Maps and sets compare by content through their own equals, so insertion order does not
        // matter.
        if (!objectsEqual(this.mAdminActivity, other.mAdminActivity)) {
            return false;
        }
        if (!objectsEqual(this.mDomainActivity, other.mDomainActivity)) {
            return false;
        }
        if (!objectsEqual(this.mMissingServerList, other.mMissingServerList)) {
            return false;
        }
        if (!objectsEqual(this.mEmptyServerList, other.mEmptyServerList)) {
            return false;
        }
        if (this.mHasActions != other.mHasActions) {
            return false;
        }
        if (!objectsEqual(this.mFirstActionTimestamp, other.mFirstActionTimestamp)) {
            return false;
        }
        if (!objectsEqual(this.mLastActionTimestamp, other.mLastActionTimestamp)) {
            return false;
        }
        if (this.isFilteredForDelegated != other.isFilteredForDelegated) {
            return false;
        }
        return true;
    }

    /**
     * Two nulls are equal; a non-null a defers to a.equals(b); a null a with a non-null b is
     * unequal.
     */
    private boolean objectsEqual(final Object a, final Object b) {
        if (a == null && b == null) {
            return true;
        }
        if (a != null) {
            return a.equals(b);
        }
        return false;
    }
}
