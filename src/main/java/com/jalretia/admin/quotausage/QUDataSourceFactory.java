/*
 * Builds the QuotaUsageDataSource for one month. PRODUCTION gives a RealDataSource from the admin
 * properties and the month, and TEST gives a TestDataSource from the month alone.
 */
package com.jalretia.admin.quotausage;

import com.jalretia.admin.properties.AdminProperties;

import java.util.Date;

public class QUDataSourceFactory {
	public enum DataSourceType {
		PRODUCTION, TEST
	}

	private final DataSourceType mDataSourceType;
	private final Date mMonth;
	private final AdminProperties mAdminProperties;

	public QUDataSourceFactory(DataSourceType dataSourceType,
			Date month, AdminProperties adminProperties) {
		mDataSourceType = dataSourceType;
		mMonth = month;
		mAdminProperties = adminProperties;
	}

	public Date getMonth() {
		return mMonth;
	}

	/**
	 * Each call builds a new instance. A null type throws NullPointerException at equals.
	 */
	public QuotaUsageDataSource createDataSource() {
		if (mDataSourceType.equals(DataSourceType.PRODUCTION))
			return new RealDataSource(mAdminProperties, mMonth);
		else
			return new TestDataSource(mMonth);
	}
}
