/*
 * Builds a CloudAccountDbHelper from the given Context and passes each call straight through to
 * it; save discards the row ID the helper returns.
 */
package com.dalnovan.cloud.gravity.core;

import android.content.Context;

import java.util.List;

public class CloudAccountModel {
    private CloudAccountDbHelper mDbHelper = null;
    private Context ctx = null;
    public CloudAccountModel(Context context) {
        this.ctx = context;
        this.mDbHelper = new CloudAccountDbHelper(this.ctx);
    }
    public void save(CloudAccount account) {
         mDbHelper.save(account);
    }
    /**
     * Locks this model on top of the helper's own lock; each model creates its own helper, so
     * calls made through different models are not serialized by either lock.
     */
    public synchronized void saveFiles(List<File> gravityFiles, Boolean appendFiles) throws Exception {
        mDbHelper.saveFiles(gravityFiles, appendFiles);
    }

    public List<CloudAccount> getAccounts() {
        return mDbHelper.getAccounts();
    }

    public List<File> getAllFiles() {
        return mDbHelper.getAllFiles();
    }

    public List<File> getChildren(String folderId) {
        return mDbHelper.getChildren(folderId);
    }

    public void saveFileThumbs(List<File> gravityFiles, Boolean appendFiles) throws Exception {
        mDbHelper.saveFileThumbs(gravityFiles, appendFiles);
    }
    public void fixDebt(String debtHandle, String id) {
        mDbHelper.fixDebt(debtHandle, id);
    }
}
