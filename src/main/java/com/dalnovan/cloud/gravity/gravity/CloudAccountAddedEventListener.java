/*
 * Guava EventBus subscriber that logs each CloudAccountAddedEvent and reports an "Add account"
 * analytics event. The label is "default freemium" unless the quota differs from the provider's
 * default. Any exception, including a failed context cast, is logged and swallowed.
 */
package com.dalnovan.cloud.gravity.gravity;

import android.util.Log;

import com.dalnovan.cloud.gravity.core.CloudAccount;
import com.dalnovan.cloud.gravity.core.CloudAccountModel;
import com.google.common.eventbus.Subscribe;

public class CloudAccountAddedEventListener {
	
	private final String TAG = "AcctAddedEvtLstnr";
	private CloudAccountModel mModel;

	@Subscribe public void listen(CloudAccountAddedEvent event) {

		CloudAccount ca = event.getCloudAccount();
		try {
			String quotaType = "default freemium";
			Log.i(TAG, "CloudAccountAddedEvent received for{" + 
					ca.getProviderName() + "/" + 
					ca.getUsername() + "/" +
					"quotaGiven=" + ca.getQuotaGiven() + "}");

			GravityApplication application = (GravityApplication) event.getContext();
			// Providers other than these two keep the "default freemium" label.
			switch (ca.getProviderName().toLowerCase()) {
				case "google_drive":
	
					// 15l * 1024 * 1024 * 1024 is 16,106,127,360 bytes; any other quota, larger or
					// smaller, is labelled premium.
					if (ca.getQuotaGiven() != 15l * 1024 * 1024 * 1024) {
						// default for google drive is 15 gigs.
						quotaType = "premium {" + ca.getQuotaGiven() + "}";
					}		
					break;
				case "dropbox":
					// 2l * 1024 * 1024 * 1024 is 2,147,483,648, one past Integer.MAX_VALUE;
					// without the long suffix the int product would wrap to -2,147,483,648.
					if (ca.getQuotaGiven() != 2l * 1024 * 1024 * 1024) {
						// default for dropbox is 2 gigs.
						quotaType = "premium {" + ca.getQuotaGiven() + "}";
					}						
					break;
			}
			application.captureEventForAnalytics(GravityApplication.TrackerName.APP_TRACKER, "Add account", "Account Management",
					quotaType, ca.getProviderName());
		} catch (Exception e) {
			Log.e(TAG, "Error:", e);
		}
	}
}
