/*
 * Builds chart-style JSON for one chosen field across users, the same way as the single-domain
 * exporter but fed from the usage list. addQuotaUsage records each distinct date as a dd/MM/yyyy
 * label and appends each user's field value to a list keyed by getName(). write emits
 * {"data":[{"label":user,"data":[values]}...],"labels":[dates]}. Values only align with labels
 * when every user appears exactly once per call and each call has a new date.
 */
package com.jalretia.admin.quotausage;

import com.jalretia.admin.UserQuotaUsage;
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

public class JSONSingleUsersQuotaToFileExporter implements QuotaToFileExporter {
	private final OutputStream mOutputStream;
	private final QuotaField mQuotaField;
	private final SimpleDateFormat mDateFormat;
	/**
	 * A HashMap, so users appear in the output in hash iteration order.
	 */
	private final Map<String, ArrayList<Object>> mValuesMap;
	private final ArrayList<String> mLabels;

	public JSONSingleUsersQuotaToFileExporter(OutputStream outputStream,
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
		List<UserQuotaUsage> quotaUsersUsage = quotaUsage.quotaUsageList;

		// A name that appears twice in one list gets two values for the same date. A user missing
		// from a call gets none, which shifts that user's later values against the labels.
		for (UserQuotaUsage usage : quotaUsersUsage) {
			if (mValuesMap.keySet().contains(usage.getName())) {
				// The value is read by converting the usage to JSON and looking up the key from
				// mQuotaField.
				mValuesMap.get(usage.getName()).add(
						usage.toJSON().get(mQuotaField.getFieldName()));
			} else {
				ArrayList<Object> arrayList = new ArrayList<Object>();
				arrayList.add(usage.toJSON().get(mQuotaField.getFieldName()));
				mValuesMap.put(usage.getName(), arrayList);
			}
		}
	}

	@Override
	public void write() throws IOException {
		JSONObject result = new JSONObject();

		JSONArray labels = new JSONArray(mLabels);
		JSONArray data = new JSONArray();
		for (String userName : mValuesMap.keySet()) {
			JSONArray userData = new JSONArray(mValuesMap.get(userName));
			JSONObject userObject = new JSONObject();
			userObject.put("label", userName);
			userObject.put("data", userData);
			data.add(userObject);
		}
		result.put("data", data);
		result.put("labels", labels);
		mOutputStream.write(result.toString().getBytes("UTF-8"));
	}

	/**
	 * Formats the date once for the check and again for the add. The list keeps first-seen order
	 * with no duplicates.
	 */
	private void addLabel(Date date) {
		if(!mLabels.contains(mDateFormat.format(date)))
			mLabels.add(mDateFormat.format(date));
	}

	/**
	 * Compares the date pattern, labels by string form and field by name, but the stream and
	 * values map only by class, so collected values do not affect equality.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		JSONSingleUsersQuotaToFileExporter that = (JSONSingleUsersQuotaToFileExporter) o;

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

	@Override
	public int hashCode() {
		int result = mOutputStream != null ? mOutputStream.hashCode() : 0;
		result = 31 * result + (mQuotaField != null ? mQuotaField.hashCode() : 0);
		result = 31 * result + (mDateFormat != null ? mDateFormat.hashCode() : 0);
		result = 31 * result + (mValuesMap != null ? mValuesMap.hashCode() : 0);
		result = 31 * result + (mLabels != null ? mLabels.hashCode() : 0);
		return result;
	}
}
