/*
 * Reads the whole Dropbox tree of one account page by page, turns each entry into the app's File
 * model, and saves each page through CloudAccountModel. It then refreshes the account's name and
 * quota, marks the account synced, saves it and posts a MetadataLoadedEvent. The job queue calls
 * onRun, which calls getDataFromApi and then UpdateAccountDetails. Dropbox gives paths rather than
 * parent ids, so getParentId and MapObjects resolve parents through two static tables shared by
 * every instance in the process. folders maps account-prefixed lowercase paths to real folder ids.
 * debtFolders holds placeholder UUIDs handed to children whose folder has not been seen yet; these
 * are swapped for the real id once it arrives.
 */
package com.dalnovan.cloud.gravity.gravity.jobs;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.DbxFiles;
import com.dropbox.core.v2.DbxUsers;
import com.dalnovan.cloud.gravity.core.CloudAccount;
import com.dalnovan.cloud.gravity.core.CloudAccountModel;
import com.dalnovan.cloud.gravity.core.File;
import com.dalnovan.cloud.gravity.core.FsObjectType;
import com.dalnovan.cloud.gravity.core.SyncStatus;
import com.dalnovan.cloud.gravity.gravity.GravityApplication;
import com.dalnovan.cloud.gravity.gravity.MetadataLoadedEvent;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.squareup.okhttp.OkHttpClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class FetchDropboxMetaDataJob extends Job {

    public static final int PRIORITY = 1;
    /**
     * Used for the connect, read and write timeouts of the HTTP client, so each phase of a request
     * may take up to 20000 ms (20 s).
     */
    public static final int DefaultTimeoutMillis = 20000;
    private static final String TAG = "DropboxMetaData";
    /**
     * Key is "provider/username/" plus the folder's lowercase path, and the value is the real
     * Dropbox id. Because the table is static, entries outlive a single job and are shared across
     * accounts, which the key prefix keeps apart.
     */
    private static Hashtable<String, String> folders = new Hashtable<>();
    /**
     * Same key format as folders, but the value is a placeholder UUID given to children before
     * their folder was mapped.
     */
    private static Hashtable<String, String> debtFolders = new Hashtable<>();
    private DbxClientV2 mDbxClient;
    private Activity activity;
    private Boolean mAppendFiles;
    private Context ctx;
    private CloudAccount mAccount;
    private CloudAccountModel mModel;

    public FetchDropboxMetaDataJob(Activity context, CloudAccount account, Boolean appendFiles) {
        super(new Params(PRIORITY).requireNetwork());
        mAppendFiles = appendFiles;
        activity = context;
        mAccount = account;
        mModel = new CloudAccountModel(context);
        // The client is built once from the account's stored token. GetDropBoxService also assigns
        // mDbxClient itself.
        mDbxClient = GetDropBoxService(mAccount.getAccessToken());

    }

    /**
     * Build and return a Dropbox client for the given access token.
     *
     * @return A Dropbox client authorized with the access token.
     */
    public DbxClientV2 GetDropBoxService(String accessToken) {

        // Locale.toString gives a form such as "en_US", which is passed to the request config.
        String userLocale = Locale.getDefault().toString();

        OkHttpClient client = new OkHttpClient();

        client.setConnectTimeout(DefaultTimeoutMillis, TimeUnit.MILLISECONDS);
        client.setReadTimeout(DefaultTimeoutMillis, TimeUnit.MILLISECONDS);
        client.setWriteTimeout(DefaultTimeoutMillis, TimeUnit.MILLISECONDS);

        // Routing requests through OkHttpRequestor with this client makes the three timeouts above
        // apply to every Dropbox call.
        DbxRequestConfig requestConfig = new DbxRequestConfig("Gravity Cloud Manager", userLocale, new OkHttpRequestor(client));

        mDbxClient = new DbxClientV2(requestConfig, accessToken, DbxHost.Default);
        return mDbxClient;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // Files are stored first. If any page throws, onRun stops here, so the account is neither
        // marked synced nor saved, and no event is posted.
        getDataFromApi(mAppendFiles);
        mAccount = UpdateAccountDetails(mAccount);
        // Set unconditionally, because UpdateAccountDetails swallows its own errors and may return
        // the account unchanged.
        mAccount.setStatus(SyncStatus.SYNCED);
        mModel.save(mAccount);
        GravityApplication.getEventBus().post(new MetadataLoadedEvent (mAccount));


    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Every throwable asks the queue to run the job again; a rerun starts over from onRun and
        // the first page.
        return true;
    }

    /**
     * Get a list of  files from the given account
     */
    private void getDataFromApi(Boolean append) throws Exception {
        DbxFiles.ListFolderResult result = null;

        // Lists from the root path "" recursively, without deleted entries, and with media info,
        // so MapObjects can fill dimensions, time taken and location.
        result = mDbxClient.files.listFolderBuilder("").includeDeleted(false).includeMediaInfo(true).recursive(true).start();
            while (true) {
                try {

                    Log.i(TAG, "processing dropbox sync number of files received:"  + result.entries.size());
                    List<File> gravityFiles = new ArrayList<File>();

                    // Only the first page uses the caller's append flag; every later page is saved
                    // with true, so a false flag affects only the first save of the run.
                    MapObjects(gravityFiles, result.entries);
                    mModel.saveFiles(gravityFiles, append);
                    append = true;

                    if (!result.hasMore) {
                        break;
                    }
                    // The cursor of the previous result continues the same listing.
                    result = mDbxClient.files.listFolderContinue(result.cursor);
                } catch (Exception e) {
                    Log.e(TAG, "An error occurred", e);
                    // The cursor could not move on, so the job ends here and the queue runs it
                    // again from the start.
                    throw e;
                }
        }
    }


    private void MapObjects(List<File> gravityFiles, List<DbxFiles.Metadata> items) {
        if (items != null) {

            // Prefix for both table keys; for example provider "dropbox" and username "u" give
            // "dropbox/u".
            String  accountKey = mAccount.getProviderName() + "/" + mAccount.getUsername();
            for (DbxFiles.Metadata item : items) {

                //We are pushing the values into our own model rather than using the generated one

                File gFile = new File();
                // Defaults for plain entries; folder and deleted entries change them below.
                gFile.setDeleted(false);
                gFile.setType(FsObjectType.File);

                if (item instanceof DbxFiles.FileMetadata){

                    DbxFiles.FileMetadata file = (DbxFiles.FileMetadata)item;
                    gFile.setModifiedDate(new Date(file.clientModified.getTime()));
                    gFile.setSize(file.size);
                    // Generic type, replaced further down when File.getMimeType recognises the
                    // path.
                    gFile.setMimeType("application/vnd.dropbox.file");
                    gFile.setRemoteFileID(file.id);

                    // Each media field is copied only when Dropbox supplied it, so missing
                    // dimensions, time or location stay unset.
                    if (file.mediaInfo != null){
                        if (file.mediaInfo.getMetadata().dimensions != null) {
                            gFile.setMediaHeight(file.mediaInfo.getMetadata().dimensions.height);
                            gFile.setMediaWidth(file.mediaInfo.getMetadata().dimensions.width);
                        }

                        if (file.mediaInfo.getMetadata().timeTaken != null) {
                            gFile.setMediaTimeTaken(file.mediaInfo.getMetadata().timeTaken);
                        }

                        if (file.mediaInfo.getMetadata().location !=null){
                            gFile.setMediaLatitude(file.mediaInfo.getMetadata().location.latitude);
                            gFile.setMediaLongitude(file.mediaInfo.getMetadata().location.longitude);

                        }

                    }

                }

                // Deleted entries keep type File and get no remote id or modified date, only the
                // flag.
                if (item instanceof DbxFiles.DeletedMetadata){
                    gFile.setDeleted(true);
                }


                if (item instanceof DbxFiles.FolderMetadata){
                    DbxFiles.FolderMetadata folder = (DbxFiles.FolderMetadata) item;
                    gFile.setType(FsObjectType.Folder);
                    gFile.setMimeType("application/vnd.dropbox.folder");
                    gFile.setRemoteFileID(folder.id);


                    // Built the same way as the key in getParentId so the lookups match. For
                    // example, pathLower "/photos" gives "dropbox/u//photos", and a child
                    // "/photos/a.jpg" cuts to "/photos" and produces the same key.
                    String folderPath = folder.pathLower.trim().toLowerCase();
                    String key = accountKey + "/" + folderPath;

                    // Only the first sighting of a folder in the process registers it and repays
                    // any debt; a later sighting of the same key does neither.
                    if (!folders.containsKey(key)) {
                        folders.put(key, folder.id);

                        // A child got a placeholder for this folder earlier, so its stored rows,
                        // and those of this page that are not saved yet, now receive the real id.
                        if (debtFolders.containsKey(key)){
                            Log.i(TAG, "Debt of " + key + " being returned");
                            // Rows already saved from earlier pages get the real id through the
                            // model. The loop then patches, in place, the parent lists of this
                            // page's Files that are not saved yet.
                            fixDebt(key, folder.id);
                            for (File pending : gravityFiles) {
                                Collections.replaceAll(pending.getParentFolderId(), debtFolders.get(key), folder.id);
                            }
                        }

                    }
                }

                // Fields common to files, folders and deleted entries.
                gFile.setAccount(mAccount);
                gFile.setDescription(null);
                // The download URL holds the lowercase Dropbox path rather than a link.
                gFile.setDownloadUrl(item.pathLower);
                gFile.setExtension(File.getExtensionFromPath(item.pathLower));
                gFile.setFilename(item.name);
                gFile.setMD5(null);

                // A type found from the path extension overrides the generic Dropbox types set
                // above.
                String mime = File.getMimeType(item.pathLower);
                if (mime != null){
                    gFile.setMimeType(mime);
                }


                // Each entry gets exactly one parent: a real id, a placeholder, or "root".
                String parentId = getParentId(accountKey, item.pathLower);


                ArrayList<String> parents = new ArrayList<String>();
                parents.add(parentId);

                gFile.setParentFolderId(parents);

                // Added after the folder check above, so the repay loop there only ever sees
                // entries mapped before this one.
                gravityFiles.add(gFile);


            }
        }
    }

    /**
     * Passes the placeholder and the real id to the model; if no placeholder was handed out for
     * the key, nothing is written.
     */
    private void fixDebt(String key, String id) {
        String debtHandle = debtFolders.get(key);

        if (debtHandle != null){
            mModel.fixDebt(debtHandle, id);
        }
    }


    /**
     * Resolves the parent folder id for a path. When the parent folder has not been seen yet,
     * a placeholder id is handed out ("debt") and later replaced by the real id in fixDebt.
     */
    private String getParentId(String account, String pathLower) {
        // Returned for paths without "/" and for top-level items. For example, "/a.txt" cuts to ""
        // and stays "root".
        String retval = "root";

        if (pathLower.contains("/")) {
            String pPath = pathLower.trim().toLowerCase();
            pPath = pPath.substring(0, pPath.lastIndexOf("/"));
            // For "/photos/a.jpg" the cut path is "/photos", so the parent is looked up under the
            // key "account//photos".
            if (pPath.length() != 0){

                String key = account + "/" + pPath;

                String r = folders.get(key);

                if (r != null) {
                    retval = r;
                } else {

                    // Siblings that arrive before their folder reuse the same placeholder, so a
                    // single fixDebt call later covers them all.
                    if (debtFolders.containsKey(key)){
                        retval = debtFolders.get(key);

                        Log.i(TAG, "DEBT EXTENDED ID !!!!!!! :" + retval +" =>>> " + pPath);
                    }

                    else{

                        // A random UUID stands in for the unknown folder id until the folder
                        // itself is mapped.
                        retval = UUID.randomUUID().toString();
                        debtFolders.put(key, retval);

                        Log.i(TAG, "DEBT CREATED ID !!!!!!! :" + retval +" =>>> " + pPath );

                    }
                }
            }
        }

        return retval;
    }

    /**
     * Updates the given account with the details of the registered dropbox account
     * @return Dropbox account registered on Gravity
     */
    private CloudAccount UpdateAccountDetails(CloudAccount account) {

        // Any failure while fetching details is logged at info level and swallowed, so the caller
        // gets the account back unchanged.
        if (mDbxClient != null) {
            try {

                DbxUsers.FullAccount dbxAccount = mDbxClient.users.getCurrentAccount();
                DbxUsers.SpaceUsage dbxSpaceUsage = mDbxClient.users.getSpaceUsage();

                // Fields are only updated when both the account email and the space usage came
                // back.
                if (dbxAccount.email != null && dbxSpaceUsage != null) {

                    // When called from onRun, account and mAccount are the same object, so this
                    // keeps the stored token as it is.
                    account.setAccessToken(mAccount.getAccessToken());
                    account.setDisplayName(dbxAccount.name.displayName);
                    // The quota comes from the individual allocation; an exception thrown while
                    // reading it is caught below like any other.
                    account.setQuotaGiven(dbxSpaceUsage.allocation.getIndividual().allocated);
                    account.setQuotaUsed(dbxSpaceUsage.used);
                    account.setStatus(SyncStatus.SYNCED);

                }


            } catch (Exception e) {
                Log.i(TAG, "Failed to obtain dropbox account info.", e);
            }
        }

        return account;
    }


}
