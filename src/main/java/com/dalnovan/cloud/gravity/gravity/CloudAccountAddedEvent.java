/*
 * Carries a newly added CloudAccount and a Context to event-bus subscribers.
 * CloudAccountAddedEventListener casts that context to GravityApplication, so the poster must pass
 * the application object.
 */
package com.dalnovan.cloud.gravity.gravity;

import android.content.Context;

import com.dalnovan.cloud.gravity.core.CloudAccount;

public class  CloudAccountAddedEvent {

    private CloudAccount cloudAccount;
    private Context context;

    public CloudAccountAddedEvent(CloudAccount cloudAccount, Context context)
    {
        setCloudAccount(cloudAccount);
        setContext(context);
    }

	public CloudAccount getCloudAccount() {
		return cloudAccount;
	}

	public void setCloudAccount(CloudAccount cloudAccount) {
		this.cloudAccount = cloudAccount;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
    
}
