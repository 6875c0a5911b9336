/*
 * Integer ids for data-binding variables, as used by setVariable(BR.cloudAccount, ...).
 */
package com.dalnovan.cloud.gravity.gravity;

public class BR {
	public static final int _all = 0;

	public static final int cloudAccount = 1;

	public static final int file = 2;
}
