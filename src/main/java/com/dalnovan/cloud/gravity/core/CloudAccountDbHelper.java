/*
 * Keeps cloud accounts, their quota history and their file listings in a local SQLite database
 * with four tables: Account, Quota, Files and Folders. save looks up an account by name and type,
 * then either updates its Account row and appends a Quota row, or inserts a new Account row with
 * an optional Quota row. saveFiles writes a batch of files for the account of the first file in
 * the list. A file whose FileID is already stored is updated in place; a new one is inserted
 * together with one Folders row per parent ID. getChildren reads files back joined with Folders
 * and Account, and attaches the matching CloudAccount objects loaded by getAccounts. Most public
 * methods open the database themselves and close it before returning, while getAccountId and
 * getFileList reuse an open handle when given one.
 */
package com.dalnovan.cloud.gravity.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dalnovan.cloud.gravity.core.CloudAccountModelContract.CloudAccountRepository;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class CloudAccountDbHelper extends SQLiteOpenHelper {
    private static final String TAG = "CloudAcctDBHelper";
    /**
     * Passed to SQLiteOpenHelper; raising or lowering it makes the framework call onUpgrade or
     * onDowngrade the next time the database is opened.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "Gravity.db";

    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    /**
     * FileID is unique with ON CONFLICT REPLACE, so inserting a FileID that already exists deletes
     * the old row and inserts a new one with a fresh _ID. Declared types such as LONG and DateTime
     * get SQLite's NUMERIC affinity. saveFiles stores the two date columns as "yyyy-MM-dd
     * HH:mm:ss" text.
     */
    private static final String SQL_CREATE_ENTRIES_FILES =
            "CREATE TABLE "
            + " Files "
            + " ("
            + " _ID INTEGER PRIMARY KEY AUTOINCREMENT, "
            + " AccountID INT ,"
            + " ObjectType INT ,"
            + " FileSize LONG ,"
            + " FileName TEXT ,"
            + " MimeType TEXT ,"
            + " IconUrl TEXT ,"
            + " Extension TEXT ,"
            + " FileMD5 TEXT ,"
            + " DownloadUrl TEXT ,"
            + " FileID TEXT ,"
            + " MediaHeight LONG ,"
            + " MediaWidth LONG ,"
            + " MediaLatitude NUMERIC "
            + " ,"
            + " MediaLongitude NUMERIC "
            + " ,"
            + " MediaTimeTaken DateTime ,"
            + " ModifiedDate DateTime ,"
            + " IsDeleted INT ,"
            + " UNIQUE (FileID) ON CONFLICT REPLACE "
            + " )";
    /**
     * Each row links one Files row, through its _ID stored in InternalFileID, to one parent folder
     * ID string, so a file with three parents gets three rows.
     */
    private static final String SQL_CREATE_ENTRIES_PARENTS =
            "CREATE TABLE "
                    + " Folders "
                    + " ("
                    + " _ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + " AccountID INT ,"
                    + " InternalFileID INT ,"
                    + " ParentFolderID TEXT "
                    + " )";
    /**
     * Serves getChildren's filter on ParentFolderID and the joins on InternalFileID in getChildren
     * and getFileList.
     */
    private static final String SQL_CREATE_INDEX_PARENTS = "CREATE INDEX IDX_ParentFolderID ON Folders(ParentFolderID);";
    private static final String SQL_CREATE_INDEX2_PARENTS = "CREATE INDEX IDX_InternalFileID ON Folders(InternalFileID);";


    /**
     * The unique name and type pair uses ON CONFLICT REPLACE, so a plain insert of an existing
     * pair would replace the row under a new AccountID; save avoids that by looking up the ID
     * first and updating when one is found.
     */
    private static final String SQL_CREATE_ENTRIES_ACCOUNT =
            "CREATE TABLE " + CloudAccountModelContract.CloudAccountRepository.TABLE_NAME
                    + " (AccountID INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + CloudAccountRepository.COLUMN_NAME_ACCOUNTNAME + TEXT_TYPE + ","
                    + CloudAccountRepository.COLUMN_NAME_ACCOUNTTYPE + TEXT_TYPE
                    + ", RootFolderId TEXT"
                    + " , DisplayName TEXT"
                    + " , AccessToken TEXT"
                    + " , AccountIconColor TEXT"
                    + " , UNIQUE ("
                        + CloudAccountRepository.COLUMN_NAME_ACCOUNTNAME
                        + ", "
                        + CloudAccountRepository.COLUMN_NAME_ACCOUNTTYPE
                    + ") ON CONFLICT REPLACE"
                    + " )";

    /**
     * Quota is a history: every update in save appends a row, and getAccounts reads only the
     * newest row by _ID. SyncDate holds epoch milliseconds and SyncStatus holds a SyncStatus
     * ordinal.
     */
    private static final String SQL_CREATE_ENTRIES_QUOTA =
            "CREATE TABLE "
                    + " Quota "
                    + " ("
                    + " _ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + " AccountID INT ,"
                    + " QuotaGiven LONG ,"
                    + " QuotaUsed LONG ,"
                    + " QuotaType TEXT ,"
                    + " SyncDate INTEGER "
                    + " , SyncStatus INT "
                    + " )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + CloudAccountModelContract.CloudAccountRepository.TABLE_NAME;

    /**
     * Static, so all helper instances share it. saveFiles fills it per call and clears it on
     * success. It starts empty, so that a first call with no files can clear it too.
     */
    private static Hashtable<String, ShimFile> fileIds = new Hashtable<>();


    /**
     * SQLiteOpenHelper opens the file lazily on the first getReadableDatabase or
     * getWritableDatabase call, and runs onCreate at that point if the database does not exist
     * yet.
     */
    public CloudAccountDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    /**
     * The tables are created before the two indexes because both indexes are defined on Folders,
     * which must already exist.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES_ACCOUNT);
        db.execSQL(SQL_CREATE_ENTRIES_QUOTA);
        db.execSQL(SQL_CREATE_ENTRIES_FILES);
        db.execSQL(SQL_CREATE_ENTRIES_PARENTS);
        db.execSQL(SQL_CREATE_INDEX_PARENTS);
        db.execSQL(SQL_CREATE_INDEX2_PARENTS);

    }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }


    /**
     * getAccountId returns -1 when no row matches, and AUTOINCREMENT IDs start at 1, so any
     * positive value means the account exists. For example, the first save of a new name and
     * provider gets -1 and inserts; a later save gets, say, 4, sets it on the account and updates.
     * The result is the row ID of the last insert performed, or -1 when that insert fails.
     */
    public long save( CloudAccount account) {
        int acct = this.getAccountId(null, account.getUsername(), account.getProviderName());
        if (acct > 0) {
            account.setAccountId(acct);
            Log.i(TAG, "Received update request for account"+account.getUsername() + " with quota:" + account.getQuotaGiven());
            return updateAccount(account);
        } else {
            Log.i(TAG, "Received insert request for account"+account.getUsername() + " with quota:" + account.getQuotaGiven());
            return InsertNewAccount(account);
        }
    }


    /**
     * Rewrites the account's text fields except AccountIconColor, then always appends a Quota row
     * with the current time and status. Both writes share one transaction, so an exception rolls
     * both back before it is rethrown. Returns the new Quota row ID.
     */
    private long updateAccount(CloudAccount account) {
        // Gets the data repository in write mode
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        long newRowId = -1;
        try {

            ContentValues values = new ContentValues();
            values.put(CloudAccountRepository.COLUMN_NAME_ACCOUNTNAME, account.getUsername());
            values.put(CloudAccountRepository.COLUMN_NAME_ACCOUNTTYPE, account.getProviderName());
            values.put("RootFolderId", account.getRootFolderId());
            values.put("DisplayName", account.getDisplayName());
            values.put("AccessToken", account.getAccessToken());
            // Matches the row by the ID that save copied into the account just before calling
            // this.
            String where = " AccountID=" + account.getAccountId();
            db.update(CloudAccountRepository.TABLE_NAME,values,where, null);

            Log.i(TAG, "updateAccount.account.getQuotaGiven()=" + account.getQuotaGiven());
            values = new ContentValues();
            values.put("QuotaGiven", account.getQuotaGiven());
            values.put("QuotaUsed", account.getQuotaUsed());
            values.put("SyncDate", System.currentTimeMillis());
            // Stored as an ordinal; getAccounts maps it back with SyncStatus.values(), so
            // reordering the enum's constants changes the meaning of rows already stored.
            values.put("SyncStatus", account.getStatus().ordinal());
            values.put("QuotaType", account.getQuotaType());
            values.put("AccountID", account.getAccountId());

            newRowId = db.insert(
                    "Quota",
                    null,
                    values);

            // Only a transaction marked successful is committed by endTransaction; when an
            // exception skips this line, endTransaction rolls everything back.
            db.setTransactionSuccessful();
        }catch(Exception ex) {
            Log.e(TAG, "Database operation error:", ex);
            throw ex;
        } finally {
            db.endTransaction();
        }
        db.close();
        return newRowId;
    }
    /**
     * Inserts the Account row, including the icon color that updates never touch, and adds a Quota
     * row only when the given quota is above zero. Returns the Quota row ID in that case;
     * otherwise it returns the new AccountID. For example, a quota of 0 returns the new account's
     * ID, such as 3.
     */
    private long InsertNewAccount( CloudAccount account) {
        // Gets the data repository in write mode
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        long newRowId = -1;
        try {

            ContentValues values = new ContentValues();
            values.put(CloudAccountRepository.COLUMN_NAME_ACCOUNTNAME, account.getUsername());
            values.put(CloudAccountRepository.COLUMN_NAME_ACCOUNTTYPE, account.getProviderName());
            values.put("RootFolderId", account.getRootFolderId());
            values.put("DisplayName", account.getDisplayName());
            values.put("AccessToken", account.getAccessToken());
            values.put("AccountIconColor", account.getIconColor());
            newRowId = db.insert(
                    CloudAccountRepository.TABLE_NAME,
                    null,
                    values);
            if (account.getQuotaGiven() > 0) {
                values = new ContentValues();
                values.put("QuotaGiven", account.getQuotaGiven());
                values.put("QuotaUsed", account.getQuotaUsed());
                values.put("SyncDate", System.currentTimeMillis());
                values.put("QuotaType", account.getQuotaType());
                // At this point newRowId still holds the Account insert's rowid, which equals
                // AccountID because an INTEGER PRIMARY KEY column aliases the rowid.
                values.put("AccountID", newRowId);
                newRowId = db.insert(
                        "Quota",
                        null,
                        values);
            }
            db.setTransactionSuccessful();
        }catch(Exception ex) {
            Log.e(TAG, "Database operation error:", ex);
            throw ex;
        } finally {
            db.endTransaction();
        }
        db.close();
        return newRowId;
    }


    /**
     * Assumes every file in the batch belongs to the first file's account. It resolves that
     * account's ID and loads its stored FileIDs inside the same transaction, then updates or
     * inserts each file. If no account row matches, it throws and the whole batch is rolled back.
     * The method is synchronized on this helper instance, while fileIds is static and shared by
     * all instances.
     */
    public synchronized long saveFiles( List<File> files, Boolean lastBatch) throws Exception {
        // Gets the data repository in write mode
        SQLiteDatabase db = getWritableDatabase();
        long newRowId = -1;
        int accountID = -1;

        db.beginTransaction();
        try {
            // The same pattern is used by parseDate, so stored dates read back unchanged. Both use
            // the default time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // For an empty list, no lookup runs and accountID stays -1. The loop then does
            // nothing, and the transaction commits with no writes. If the first file carries no
            // account, accountID also stays -1.
            if (files.size() > 0) {
                CloudAccount account = files.get(0).getAccount();
                if (account != null) {
                    Log.i(TAG, "Start processing files " + files.size() + " for :" + account);
                    accountID = this.getAccountId(db, account.getUsername(), account.getProviderName());
                    // Passing the transaction's handle lets getFileList read on the same
                    // connection without opening or closing one of its own.
                    fileIds = getFileList(db, accountID);
                    if (accountID < 1) {
                        throw new Exception("Failed to match account ID at database level.");
                    }
                }
            }

            for( File f: files ) {
                // Create a new map of values, where column names are the keys
                ContentValues values = new ContentValues();
                values.put("AccountID", accountID);
                values.put("FileName", f.getFilename());
                values.put("FileSize", f.getSize());
                values.put("ObjectType", f.getType().ordinal());
                values.put("MimeType", f.getMimeType());
                values.put("IconUrl", f.getIconUrl());
                values.put("Extension", f.getExtension());
                values.put("FileMD5", f.getMD5());
                values.put("DownloadUrl", f.getDownloadUrl());
                // The row key is the remote ID, or the download URL when the remote ID is null.
                // The lookup key built below follows the same rule, and the two must stay in step
                // or updates will turn into inserts.
                if (f.getRemoteFileID() == null) {
                    values.put("FileID", f.getDownloadUrl());
                } else {
                    values.put("FileID", f.getRemoteFileID());
                }
                values.put("MediaHeight", f.getMediaHeight());
                values.put("MediaWidth", f.getMediaWidth());
                values.put("MediaLatitude", f.getMediaLatitude());
                values.put("MediaLongitude", f.getMediaLongitude());
                // Dates are only put when present. On update, a missing key leaves the stored
                // column unchanged; on insert, the column is NULL.
                if (f.getMediaTimeTaken() != null) {
                    values.put("MediaTimeTaken", dateFormat.format(f.getMediaTimeTaken()));
                }
                // Stored as 1 or 0. getChildren lists only rows with 0 and reads 1 back as
                // deleted.
                values.put("IsDeleted", f.getDeleted()?1:0);
                if (f.getModifiedDate() != null) {
                    values.put("ModifiedDate", dateFormat.format(f.getModifiedDate()));
                }
                String fileId = f.getRemoteFileID();
                if (f.getRemoteFileID() == null) {
                    fileId = f.getDownloadUrl();
                }
                // A FileID stored before this call is updated in place and its Folders rows are
                // left alone, even if its parents have changed. A new FileID gets a Files insert
                // plus its Folders rows. For example, an unseen file with parents p1 and p2 adds
                // one Files row and two Folders rows. A FileID repeated within one batch is absent
                // from the map both times, so both copies are inserted and the REPLACE rule keeps
                // the later Files row.
                if (fileIds.containsKey(fileId) )  {
                    // Which row to update, based on the ID
                    String selection = "FileID=?";
                    db.update("Files", values, selection, new String[]{fileId});
                } else {
                    long newFileRowId = db.insert(
                            "Files",
                            null,
                            values);
                    // process all folders:
                    if (f.getParentFolderId() != null) {
                        for (String parentId : f.getParentFolderId()) {
                            values = new ContentValues();
                            // The Files insert's rowid is its _ID, which is the value getFileList
                            // and getChildren join on.
                            values.put("InternalFileID", newFileRowId);
                            values.put("ParentFolderID", parentId);
                            db.insert("Folders", null, values);
                        }
                    } else {
                        Log.i(TAG, "Missing parents for " + f.getFilename() + f.getRemoteFileID());
                    }
                }
            }
            fileIds.clear();
            db.setTransactionSuccessful();
        }catch(Exception ex) {
            Log.e(TAG, "Database operation error:", ex);
            throw ex;
        } finally {
            db.endTransaction();
            db.close();
        }
        if (db.isOpen()) {
            db.close();
        }
        return newRowId;
    }
    /**
     * Builds a map from FileID to a ShimFile that holds the FileID, the row _ID and one parent ID.
     * The LEFT JOIN returns one row per Folders link, or a single row with a null parent when a
     * file has none. A later row for the same FileID overwrites the earlier one, so a file with
     * parents p1 and p2 keeps only the parent read last. Rows with a null FileID are skipped. The
     * method opens a readable database only when it is given no open handle, and it closes only a
     * handle it opened itself.
     */
    private Hashtable<String, ShimFile> getFileList(SQLiteDatabase db, int accountID) {

        Hashtable<String, ShimFile> fileIds  = new Hashtable<>();
        boolean opened = false;
        if (db == null || !db.isOpen()) {
            db = getReadableDatabase();
            opened = true;
        }
        Cursor cur = db.rawQuery("SELECT F._ID, F.FileID, FO.InternalFileID, FO.ParentFolderID FROM Files F LEFT JOIN Folders FO ON F._ID = FO.InternalFileID  WHERE F.AccountID = " + accountID, null);
        if (cur!=null && cur.moveToFirst()) {
            do {
                if (cur.getString(cur.getColumnIndex("FileID")) != null) {
                    ShimFile storedFile = new ShimFile(cur.getString(cur.getColumnIndex("FileID")), cur.getLong(cur.getColumnIndex("_ID")), cur.getString(cur.getColumnIndex("ParentFolderID")));
                    fileIds.put(cur.getString(cur.getColumnIndex("FileID")), storedFile);
                }
            } while (cur.moveToNext());
        }
        cur.close();
        if (opened) {
            db.close();
        }
        return fileIds;
    }
    /**
     * Reads every account in ascending ID order, then runs one more query per account to fetch its
     * newest Quota row. An account with no Quota rows keeps the CloudAccount defaults for quota,
     * status and sync date.
     */
    public List<CloudAccount> getAccounts() {
        Log.i(TAG, "executing getAccounts");
        List<CloudAccount> ar = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();


        String query = "select " +
                "AccountID"
                + ", " + CloudAccountModelContract.CloudAccountRepository.COLUMN_NAME_ACCOUNTNAME
                + ", " + CloudAccountModelContract.CloudAccountRepository.COLUMN_NAME_ACCOUNTTYPE
                + ", " + "AccountIconColor"
                + ", " + "AccessToken"
                + ", " + "RootFolderId"
                + ", " + "DisplayName"
                + " from Account order by AccountID asc";

        Cursor cur = db.rawQuery(query, null);
        if (cur!=null && cur.moveToFirst()) {
            do {
                CloudAccount account = new CloudAccount();
                account.setAccountId(cur.getInt(cur.getColumnIndex("AccountID")));
                account.setRootFolderId(cur.getString(cur.getColumnIndex("RootFolderId")));
                account.setDisplayName(cur.getString(cur.getColumnIndex("DisplayName")));
                account.setUsername(cur.getString(cur.getColumnIndex(CloudAccountRepository.COLUMN_NAME_ACCOUNTNAME)));
                account.setProviderName(cur.getString(cur.getColumnIndex(CloudAccountRepository.COLUMN_NAME_ACCOUNTTYPE)));
                account.setIconColor(cur.getString(cur.getColumnIndex("AccountIconColor")));
                account.setAccessToken(cur.getString(cur.getColumnIndex("AccessToken")));

                // Column 0 is AccountID, passed here in quotes. SQLite applies the column's
                // numeric affinity to the quoted value, so '3' still matches the integer 3.
                Cursor cur2 = db.rawQuery(
                        "select  QuotaGiven, QuotaUsed, QuotaType, SyncStatus, SyncDate from Quota where AccountID = '" +
                                cur.getString(0)+ "' order by _ID DESC Limit 1 ",
                        null);

                if (cur2!=null && cur2.getCount()>0 && cur2.moveToFirst()) {
                        account.setQuotaGiven(cur2.getLong(cur2.getColumnIndex("QuotaGiven")));
                        account.setQuotaUsed(cur2.getLong(cur2.getColumnIndex("QuotaUsed")));
                        account.setQuotaType(cur2.getString(cur2.getColumnIndex("QuotaType")));
                        account.setStatus( SyncStatus.values()[ cur2.getInt(cur2.getColumnIndex("SyncStatus")) ]);
                        account.setLastSynchronisedDate( cur2.getLong(cur2.getColumnIndex("SyncDate")) );
                }
                cur2.close();
                ar.add(account);
            } while (cur.moveToNext());
        }
        cur.close();
        db.close();
        return ar;
    }

    /**
     * Runs a parameterized lookup on name and type and returns the first AccountID, or -1 when
     * none matches; the unique constraint allows at most one match. String.valueOf turns a null
     * name or type into the text "null", which is then searched for literally.
     */
    public int getAccountId(SQLiteDatabase db, String accountName, String accountType) {

        String query = "select "
                + "AccountID"
                + " from "
                + CloudAccountRepository.TABLE_NAME
                + " where "
                + CloudAccountRepository.COLUMN_NAME_ACCOUNTNAME + " = ?"
                + " AND " + CloudAccountRepository.COLUMN_NAME_ACCOUNTTYPE + " = ?";

        int retval = -1;
        boolean opened = false;
        if (db == null || !db.isOpen()) {
            db = getReadableDatabase();
            opened = true;
        }
        Cursor cur = db.rawQuery(query , new String[]{String.valueOf(accountName), String.valueOf(accountType)});

        if (cur!=null && cur.moveToFirst()) {
            retval = cur.getInt(0);
        }
        cur.close();
        if (opened) {
            db.close();
        }
        return retval;
    }
    /**
     * A null folder makes getChildren list the items whose parent is their own account's root
     * folder, across all accounts.
     */
    public List<File> getAllFiles() {
        return getChildren(null);
    }

    /**
     * Returns the instance already in the list, so every file of one account shares a single
     * CloudAccount object; returns null when no ID matches.
     */
    private CloudAccount getSharedAccountObject(List <CloudAccount> accts, int AccountID) {
        CloudAccount ca = null;
        for (CloudAccount act : accts) {
            if (act.getAccountId() == AccountID){
                ca = act;
                break;
            }
        }
        return ca;
    }

    /**
     * Loads the accounts first, on their own connection that getAccounts closes, and then opens a
     * second readable connection for the file query. A null folder lists the root items of every
     * account; otherwise it lists the items under the given parent ID in any account. Deleted rows
     * are excluded. Results are sorted by ObjectType descending, then name ascending, then size
     * descending.
     */
    public List<File> getChildren(String folder) {

        Cursor cur;
        List<CloudAccount> accounts = getAccounts();
        List<File> fileList = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        if (folder == null) {
            cur = db.rawQuery("select F._ID, F.AccountID, F.ObjectType, F.FileSize, F.FileName, F.MimeType, F.IconUrl, F.Extension, F.FileMD5, F.DownloadUrl, F.FileID, FO.ParentFolderID , A.RootFolderId as FolderName , F.ModifiedDate, F.MediaTimeTaken, F.IsDeleted   FROM Files AS F JOIN Folders as FO ON F._ID = FO.InternalFileID  JOIN Account as A ON F.AccountID = A.AccountID  WHERE FO.ParentFolderID = A.RootFolderId AND IsDeleted=0 ORDER BY F.ObjectType DESC, F.FileName ASC, F.FileSize DESC", null);
        } else {
            cur = db.rawQuery("select F._ID,  F.AccountID, F.ObjectType, F.FileSize, F.FileName, F.MimeType, F.IconUrl, F.Extension, F.FileMD5, F.DownloadUrl, F.FileID, FO.ParentFolderID , A.RootFolderId as FolderName , F.ModifiedDate, F.MediaTimeTaken, F.IsDeleted  FROM Files AS F JOIN Folders as FO ON F._ID = FO.InternalFileID  JOIN Account as A ON F.AccountID = A.AccountID  WHERE FO.ParentFolderID = ? AND IsDeleted=0 ORDER BY F.ObjectType DESC, F.FileName ASC, F.FileSize DESC", new String[]{folder});
        }
        if (cur!=null && cur.moveToFirst()) {
            do {
                File file = new File();
                file.setAccount(getSharedAccountObject(accounts, cur.getInt(cur.getColumnIndex("AccountID"))));
                // ObjectType holds an FsObjectType ordinal, so the enum's order must match what
                // was stored.
                file.setType( FsObjectType.values()[ cur.getInt(cur.getColumnIndex("ObjectType")) ]);
                file.setSize(cur.getLong(cur.getColumnIndex("FileSize")));
                file.setFilename(cur.getString(cur.getColumnIndex("FileName")));
                file.setMimeType(cur.getString(cur.getColumnIndex("MimeType")));
                file.setIconUrl(cur.getString(cur.getColumnIndex("IconUrl")));
                file.setExtension(cur.getString(cur.getColumnIndex("Extension")));
                file.setMD5(cur.getString(cur.getColumnIndex("FileMD5")));
                file.setDownloadUrl(cur.getString(cur.getColumnIndex("DownloadUrl")));
                file.setRemoteFileID(cur.getString(cur.getColumnIndex("FileID")));
                file.setParentFolderID(cur.getString(cur.getColumnIndex("ParentFolderID")));
                // getColumnIndex returns -1 for a missing column. FolderName is selected at index
                // 12 in both queries, so this check passes, and the value it carries is the
                // account's RootFolderId.
                if (cur.getColumnIndex("FolderName")>0) {
                    file.setParentFolderName(cur.getString(cur.getColumnIndex("FolderName")));
                }
                file.setDeleted( cur.getInt(cur.getColumnIndex("IsDeleted")) == 1 );
                // When MediaTimeTaken is set, it is used as the modified date; for example, a
                // photo with both dates shows when it was taken, and ModifiedDate is used only
                // when MediaTimeTaken is null.
                if (cur.getString(cur.getColumnIndex("MediaTimeTaken")) != null) {
                    file.setModifiedDate( parseDate(cur.getString(cur.getColumnIndex("MediaTimeTaken")) ) );
                } else {
                    file.setModifiedDate( parseDate(cur.getString(cur.getColumnIndex("ModifiedDate"))) );
                }
                fileList.add(file);
            } while (cur.moveToNext());
        }
        cur.close();
        db.close();

        return fileList;
    }
    /**
     * Parses the "yyyy-MM-dd HH:mm:ss" text that saveFiles writes. Returns null for null input,
     * and logs the error and returns null for text that does not match the pattern.
     */
    private Date parseDate(String stringDate) {
        DateFormat iso8601Format
                = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        if (stringDate != null) {
            try {
                date = iso8601Format.parse(stringDate);
            } catch (ParseException e) {
                Log.e(TAG, "Parsing ISO8601 datetime failed date:" + stringDate, e);
            }

        }
        return date;
    }
    /**
     * Updates only IconUrl, matching rows by remote FileID, all inside one transaction. A file
     * with no matching row changes nothing. A null remote ID is bound as the text "null".
     */
    public void saveFileThumbs(List<File> files, Boolean append) throws Exception {
        // Gets the data repository in write mode
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for( File f: files ) {
                // Create a new map of values, where column names are the keys
                ContentValues values = new ContentValues();
                values.put("IconUrl", f.getIconUrl());

                String selection = " FileID = ? ";
                db.update(
                        "Files",
                        values,
                        selection,
                        new String[]{String.valueOf(f.getRemoteFileID())});
            }
            db.setTransactionSuccessful();
        }catch(Exception ex) {
            Log.e(TAG, "Database operation error:", ex);
            throw ex;
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Re-points every Folders link whose parent is debtHandle to id, so those items are listed
     * under id by getChildren from then on. No match leaves the table unchanged.
     */
    public void fixDebt(String debtHandle, String id) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            ContentValues folders = new ContentValues();
            folders.put("ParentFolderID",id);
            db.update("Folders", folders, "ParentFolderID=?", new String[]{String.valueOf(debtHandle)});
            db.setTransactionSuccessful();
        }catch( Exception ex) {
            Log.e(TAG, "Database operation error:", ex);
            throw ex;
        } finally {
            db.endTransaction();
        }
        db.close();
    }


}
