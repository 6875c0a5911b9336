package com.dalnovan.cloud.gravity.gravity;

import com.dalnovan.cloud.gravity.core.CloudAccount;

/**
 * Posted by the metadata jobs once an account's file tree is stored.
 */
public class MetadataLoadedEvent {
    private CloudAccount account;

    public MetadataLoadedEvent(CloudAccount account) {
        this.account = account;
    }

    public CloudAccount getAccount() {
        return account;
    }
}
