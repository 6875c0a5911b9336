/*
 * Four sync states: initialized, synced, failed and pending.
 */
package com.dalnovan.cloud.gravity.core;

public enum SyncStatus {
	INITIALIZED,
	SYNCED,
	FAILED,
	PENDING
}
