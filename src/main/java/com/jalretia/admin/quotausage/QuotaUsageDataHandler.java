/*
 * Gathers quota figures and keeps a dated history of them. computeUserQuotaUsage queries each
 * server over SOAP, and computeQuotaUsageData (or computeDomainData for a single domain) rolls the
 * users up into per-domain totals. appendUserQuotaUsageToFile stores the result through the data
 * source built in the constructor, and the read methods load that history back keyed by date. The
 * provisioning object resolves domains and accounts by name or id.
 */
package com.jalretia.admin.quotausage;

import com.jalretia.admin.UserQuotaUsage;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.vfs.VfsError;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.QuotaUsage;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;
import org.openzal.zal.soap.RemoteSoapProvisioning;

public class QuotaUsageDataHandler {
	public QuotaUsageDataHandler(QUDataSourceFactory dataSourceFactory, Provisioning provisioning)
	{
		// The data source is created once and reused by every read and append call.
		mDataSource = dataSourceFactory.createDataSource();
		mProvisioning = provisioning;
	}


	public Map<Date, QuotaUsageData> readUserQuotaUsageAndDomainData() throws IOException, VfsError
	{
		// A later batch with the same date overwrites an earlier one, so the map holds one batch
		// per distinct date.
		Map<Date, QuotaUsageData> dataMap = new HashMap<Date, QuotaUsageData>();

		try
		{
			// initialize sits inside the try so that the finally block closes the source even when
			// initialization itself fails.
			mDataSource.initialize();
			while(true)
			{
				ZxPair<Date, QuotaUsageData> res;
				try
				{
					res = mDataSource.getNextQuotaUsageData();
				} catch(EOFException e) {
				/* End of file */
					break;
				}

				dataMap.put(res.first(), res.second());
			}
		} finally
		{
			mDataSource.close();
		}

		return dataMap;
	}

	public QuotaUsageData readLastUserQuotaUsageAndDomainDataFromFile() throws IOException, VfsError
	{
		Map<Date, QuotaUsageData> map = readUserQuotaUsageAndDomainData();
		// The map is unordered, so a linear scan finds the latest date. An empty history returns
		// null.
		Date lastDay = null;
		for(Date day : map.keySet())
		{
			if (lastDay == null || day.after(lastDay))
			{
				lastDay = day;
			}
		}
		if(lastDay == null)
		{
			return null;
		}

		return map.get(lastDay);
	}

	public void appendUserQuotaUsageToFile(Date day, QuotaUsageData quotaUsageData) throws IOException, VfsError {
		mDataSource.appendUserQuotaUsage(day, quotaUsageData);
	}

	public List<UserQuotaUsage> computeUserQuotaUsage(String[] serverList) throws ZimbraException
	{
		/* Call over all servers the provisioning soap service */
		List<UserQuotaUsage> userQuotaUsageList = new ArrayList<UserQuotaUsage>();
		List<QuotaUsage> quotaUsageList = new ArrayList<QuotaUsage>();
		for(String server : serverList)
		{
			try
			{
				// Results from all servers are concatenated. A failure on any server aborts the
				// whole computation with an unchecked exception, and the usage already collected
				// is discarded.
				quotaUsageList.addAll(RemoteSoapProvisioning.getQuotaUsage(server));
			}
			catch(ZimbraException e)
			{
				throw new RuntimeException(e);
			}
		}
		for(QuotaUsage qu : quotaUsageList)
		{
			userQuotaUsageList.add(new UserQuotaUsage(qu));
		}
		return userQuotaUsageList;
	}

	public DomainData computeDomainData(String domainName, List<UserQuotaUsage> quotaUsageList) throws ZimbraException
	{
		// An unknown domain yields null instead of an exception.
		Domain domain = ZEUtils.getDomainByNameOrId(mProvisioning, domainName);
		if(domain == null)
		{
			return null;
		}
		return computeDomainData(domain, quotaUsageList);
	}

	public DomainData computeDomainData(Domain domain, List<UserQuotaUsage> quotaUsageList)
			throws ZimbraException
	{
		DomainData domainData = new DomainData();

		// The account total counts every account in the domain, while the other totals only cover
		// usage entries that belong to it.
		List<Account> accountList = domain.getAllAccounts();
		domainData.totAccountsOnDomain = accountList.size();
		domainData.totUsedSpaceOnDomain = 0;

		String domainId = domain.getId();

		if(domainId != null)
		{
			for(UserQuotaUsage quotaUsage : quotaUsageList)
			{
				// Each usage entry is resolved back to its account so that domain membership can
				// be tested by id; entries from other domains are skipped.
				Account account = ZEUtils.getAccountByNameOrId(mProvisioning, quotaUsage.getId());
				if(!domainId.equals(account.getDomainId()))
				{
					continue;
				}

				// System resources take precedence, so an account flagged as both is counted only
				// as a system resource.
				if(account.isIsSystemResource())
				{
					++domainData.systemResources;
				}
				else if(account.isCalendarResource())
				{
					++domainData.calendarResources;
				}

				long quota = quotaUsage.getLimit();
				// A limit of 0 means unlimited: the account adds nothing to available space, and
				// its usage is summed separately as well as in the overall total.
				if(quota == 0)
				{
					++domainData.totAccountsWithUnlimitedSpace;
				}
				else
				{
					if (ZimbraVersion.current.isAtLeast(8)) {
					/* From version 8 a positive domain quota caps the quota counted for each account */
						long domainQuota = domain.getMailDomainQuota();
						// Example: an account limit of 10 GB with a domain quota of 5 GB adds 5
						// GB; a domain quota of 0 or 20 GB adds the full 10 GB.
						if (domainQuota > 0 && domainQuota < quota) {
							domainData.totAvailableSpaceOnDomain += domainQuota;
						} else {
							domainData.totAvailableSpaceOnDomain += quota;
						}
					}
					else
					{
						domainData.totAvailableSpaceOnDomain += quota;
					}
				}

				if(quota == 0)
				{
					domainData.totUsedSpaceOnDomainByUnlimitedUsers += quotaUsage.getUsed();
				}
				domainData.totUsedSpaceOnDomain += quotaUsage.getUsed();
			}
		}

		domainData.maxAccountsOnDomain = domain.getDomainMaxAccounts();
		return domainData;
	}

	public QuotaUsageData computeQuotaUsageData(List<UserQuotaUsage> quotaUsageList)
	{
		/* First, sum up for each quota usage account its domain data */
		Map<String, ZxPair<Domain, DomainData>> domainDataMap = new HashMap<String, ZxPair<Domain, DomainData>>();
		// Unlike computeDomainData, the domain comes from the text after "@" in the user name.
		// Each domain is looked up once and cached in domainDataMap together with its running
		// totals.
		for(UserQuotaUsage quotaUsage : quotaUsageList)
		{
			String domainName;
			try {
				domainName = getDomainNameFromUsername(quotaUsage.mName);
			} catch (Exception ex) {
				/* Invalid username without a domain part, skipping this account */
				continue;
			}

			Domain domain;
			DomainData domainData;
			if (!domainDataMap.containsKey(domainName)) {
				try {
					domain = mProvisioning.getDomainByName(domainName);
					domainData = new DomainData();
					domainData.totUsedSpaceOnDomain = 0;
					// A domain that cannot be resolved is not cached, so each later entry for it
					// retries the lookup and is skipped again.
					domainData.maxAccountsOnDomain = domain.getDomainMaxAccounts();
				} catch (ZimbraException zimbraException) {
					/* Domain not found, skipping this quota usage account */
					continue;
				}
				domainDataMap.put(domainName, new ZxPair<Domain, DomainData>(domain, domainData));
			} else {
				ZxPair<Domain, DomainData> data = domainDataMap.get(domainName);
				domain = data.first();
				domainData = data.second();
			}

			// Same classification and space rules as computeDomainData, but the resource flags
			// come from the usage entry instead of the account.
			if(quotaUsage.mIsSystemResource)
			{
				++domainData.systemResources;
			}
			else if(quotaUsage.mIsCalendarResource)
			{
				++domainData.calendarResources;
			}

			long quota = quotaUsage.getLimit();
			if(quota == 0)
			{
				++domainData.totAccountsWithUnlimitedSpace;
			}
			else
			{
				if (ZimbraVersion.current.isAtLeast(8)) {
					/* From version 8 a positive domain quota caps the quota counted for each account */
					long domainQuota = domain.getMailDomainQuota();
					if (domainQuota > 0 && domainQuota < quota) {
						domainData.totAvailableSpaceOnDomain += domainQuota;
					} else {
						domainData.totAvailableSpaceOnDomain += quota;
					}
				}
				else
				{
					domainData.totAvailableSpaceOnDomain += quota;
				}
			}

			if(quota == 0)
			{
				domainData.totUsedSpaceOnDomainByUnlimitedUsers += quotaUsage.getUsed();
			}
			domainData.totUsedSpaceOnDomain += quotaUsage.getUsed();

			// Here the account count includes only usage entries, unlike computeDomainData, which
			// counts every account in the domain.
			domainData.totAccountsOnDomain++;
		}
		// Skipped entries still remain in the returned user list; only the domain totals leave
		// them out.
		return QuotaUsageData.createFromPairMap(quotaUsageList, domainDataMap);
	}

	/**
	 * For "a@b" this returns "b". A name without "@" throws ArrayIndexOutOfBoundsException, and a
	 * name containing several "@" returns only the text between the first and the second.
	 */
	private String getDomainNameFromUsername(String mName) throws Exception {
		/* The first part is the username, the second is the domain, "@" is the separator */
		return mName.split("@")[1];
	}

	private final Provisioning mProvisioning;

	private final QuotaUsageDataSource mDataSource;
}
