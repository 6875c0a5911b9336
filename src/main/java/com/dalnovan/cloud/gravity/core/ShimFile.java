package com.dalnovan.cloud.gravity.core;

/**
 * A stored file as saveFiles knows it: its remote FileID, its Files row and one parent folder.
 */
public class ShimFile {
    private String fileId;
    private long rowId;
    private String parentFolderId;

    public ShimFile(String fileId, long rowId, String parentFolderId) {
        this.fileId = fileId;
        this.rowId = rowId;
        this.parentFolderId = parentFolderId;
    }
}
