/*
 * Kinds of entry a File's type can hold: file, folder or link.
 */
package com.dalnovan.cloud.gravity.core;

public enum FsObjectType {
    File,
    Folder,
    Link
}
