/*
 * Builds chart-style JSON for one chosen field across all domains. addQuotaUsage records each
 * distinct date as a dd/MM/yyyy label and appends the field's value to a per-domain list. write
 * emits {"data":[{"data":[values],"label":domain}...],"labels":[dates]}. A value only lines up
 * with its label when every domain appears in every call and each call has a new date. A domain
 * absent from one call gets no value for that date, and a repeated date adds values but no label.
 */
package com.jalretia.admin.quotausage;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JSONSingleDomainQuotaToFileExporter implements QuotaToFileExporter {
	private final OutputStream mOutputStream;
	private QuotaField mQuotaField;
	private final SimpleDateFormat mDateFormat;
	private final List<String> mLabels;
	/**
	 * A HashMap, so the order of domains in the output follows hash iteration, not the order they
	 * first appeared in.
	 */
	private final Map<String, ArrayList<Object>> mValuesMap;

	public JSONSingleDomainQuotaToFileExporter(OutputStream outputStream,
			QuotaField quotaField) {
		mOutputStream = outputStream;
		mQuotaField = quotaField;
		mDateFormat = new SimpleDateFormat("dd/MM/yyyy");
		mLabels = new ArrayList<String>();
		mValuesMap = new HashMap<String, ArrayList<Object>>();
	}

	@Override
	public void addQuotaUsage(Date date, QuotaUsageData quotaUsage,
			boolean headersAlreadyPrinted) throws IOException {
		addLabel(date);
		Map<String, DomainData> quotaDomainsUsage = quotaUsage.domainData;

		for (String domainName : quotaDomainsUsage.keySet()) {
			// The value is found by converting the whole DomainData to JSON and reading the key
			// from mQuotaField. For example, a field built from "maxAccountsOnDomain" appends
			// maxAccountsOnDomain. A domain seen for the first time starts a new list.
			if (mValuesMap.keySet().contains(domainName)) {
				Object value = quotaDomainsUsage.get(domainName).toJSON().get(mQuotaField.getFieldName());
				mValuesMap.get(domainName).add(value);
			} else {
				ArrayList<Object> values = new ArrayList<Object>();
				values.add(quotaDomainsUsage.get(domainName).toJSON().get(mQuotaField.getFieldName()));
				mValuesMap.put(domainName, values);
			}
		}
	}

	@Override
	public void write() throws IOException {
		// Rebuilds the output from the collected labels and values on each call. Nothing is
		// cleared, so a later call writes everything again.
		JSONObject result = new JSONObject();

		JSONArray labels = new JSONArray(mLabels);
		JSONArray data = new JSONArray();
		for (String domainName : mValuesMap.keySet()) {
			JSONArray domainData = new JSONArray(mValuesMap.get(domainName));
			JSONObject domainObject = new JSONObject();
			domainObject.put("data", domainData);
			domainObject.put("label", domainName);
			data.add(domainObject);
		}
		result.put("data", data);
		result.put("labels", labels);
		mOutputStream.write(result.toString().getBytes("UTF-8"));
	}

	/**
	 * The duplicate check is a linear scan over the labels, so two calls on the same day leave one
	 * label.
	 */
	private void addLabel(Date date) {
		String dateFormatted = mDateFormat.format(date);
		if (!mLabels.contains(dateFormatted))
			mLabels.add(dateFormatted);
	}

	/**
	 * Compares the date pattern, the labels by their string form, the field by name, and the
	 * stream and values map only by class. Two exporters with different collected values can
	 * therefore compare equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		JSONSingleDomainQuotaToFileExporter that = (JSONSingleDomainQuotaToFileExporter) o;

		if (mDateFormat != null ? !mDateFormat.toPattern().equals(that.mDateFormat.toPattern())
				: that.mDateFormat != null)
			return false;
		if (mLabels != null ? !mLabels.toString().equals(that.mLabels.toString())
				: that.mLabels != null)
			return false;
		if (mOutputStream != null ? !mOutputStream.getClass().equals(that.mOutputStream.getClass())
				: that.mOutputStream != null)
			return false;
		if (mQuotaField != null ? !mQuotaField.getFieldName().equals(that.mQuotaField.getFieldName())
				: that.mQuotaField != null)
			return false;
		if (mValuesMap != null ? !mValuesMap.getClass().equals(that.mValuesMap.getClass())
				: that.mValuesMap != null)
			return false;

		return true;
	}

	/**
	 * Combines the five fields with the usual multiply-by-31 step.
	 */
	@Override
	public int hashCode() {
		int result = mOutputStream != null ? mOutputStream.hashCode() : 0;
		result = 31 * result + (mQuotaField != null ? mQuotaField.hashCode() : 0);
		result = 31 * result + (mDateFormat != null ? mDateFormat.hashCode() : 0);
		result = 31 * result + (mLabels != null ? mLabels.hashCode() : 0);
		result = 31 * result + (mValuesMap != null ? mValuesMap.hashCode() : 0);
		return result;
	}
}
