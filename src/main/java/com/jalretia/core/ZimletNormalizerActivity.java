/*
 * Runs once as a queued activity when started, and rewrites zimlet priorities when any is missing
 * or has too many dot parts. Normalizing lists all zimlets, sorts them with the library's priority
 * ordering, and assigns 0, 1, 2 and so on in that order. Any error is logged at debug level and
 * swallowed.
 */
package com.jalretia.core;

import com.google.inject.Inject;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Utils;
import org.openzal.zal.Zimlet;
import org.openzal.zal.exceptions.ZimbraException;

public class ZimletNormalizerActivity implements Runnable, Service
{
	private final Provisioning    mProvisioning;
	private final ActivityManager mActivityManager;

	@Inject
	public ZimletNormalizerActivity(Provisioning provisioning, ActivityManager activityManager)
	{
		mProvisioning = provisioning;
		mActivityManager = activityManager;
	}

	@Override
	public void run()
	{
		try {
			if(needNormalization()) {
				normalizeZimletPriority();
				ZELog.core.debug("Zimlets normalized");
			}
		}
		catch(Throwable ex) {
			ZELog.core.debug("Unable to normalize zimlets: " + Utils.exceptionToString(ex));
		}
	}

	public boolean needNormalization() throws ZimbraException
	{
		List<Zimlet> zimlets = mProvisioning.listAllZimlets();
		for(Zimlet zimlet : zimlets) {
			String priority = zimlet.getPriority();
			// The dot is quoted since split takes a regex; "1.2.3.4.5.6" has six parts and
			// triggers normalization.
			if(priority == null || priority.split(Pattern.quote(".")).length > 5) {
				return true;
			}
		}
		return false;
	}

	public void normalizeZimletPriority() throws ZimbraException
	{
		List<Zimlet> zimlets = mProvisioning.listAllZimlets();
		zimlets = Utils.orderZimletsByPriority(zimlets);
		int current_priority = 0;
		for(Zimlet zimlet : zimlets) {
			Map<String, Object> attr = new HashMap<>();
			// Priorities are stored as decimal strings, with one attribute change per zimlet.
			attr.put(ProvisioningImp.A_zimbraZimletPriority, String.valueOf(current_priority));
			mProvisioning.modifyAttrs(zimlet, attr);
			current_priority++;
		}
	}

	@Override
	public void start() throws ServiceStartException
	{
		// start only queues run on the activity manager; stop has nothing to undo.
		mActivityManager.addActivity(this);
	}

	@Override
	public void stop()
	{

	}
}
