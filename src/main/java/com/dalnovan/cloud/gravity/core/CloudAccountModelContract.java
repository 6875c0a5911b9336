/*
 * Holds the Account table name and its name and type column names, which CloudAccountDbHelper uses
 * to build its SQL.
 */
package com.dalnovan.cloud.gravity.core;

import android.provider.BaseColumns;

public final class CloudAccountModelContract {
    public CloudAccountModelContract() {}
    /* Inner class that defines the table contents */
    public static abstract class CloudAccountRepository implements BaseColumns {
        public static final String TABLE_NAME = "Account";
        public static final String COLUMN_NAME_ACCOUNTNAME = "AccountName";
        public static final String COLUMN_NAME_ACCOUNTTYPE = "AccountType";
    }

}
