/*
 * Refreshes the thumbnail links of every file in one Google Drive account. It lists all files with
 * only their id and thumbnail link, and saves each page through CloudAccountModel.saveFileThumbs.
 * After that it refreshes the account's email, quota, token and root folder id, marks the account
 * synced and saves it; unlike the metadata job, it posts no event. It is queued at priority 5,
 * needs network, and builds its own OAuth2 credential and Drive service in the constructor, which
 * both phases of onRun then use.
 */
package com.dalnovan.cloud.gravity.gravity.jobs;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.dalnovan.cloud.gravity.core.CloudAccount;
import com.dalnovan.cloud.gravity.core.CloudAccountModel;
import com.dalnovan.cloud.gravity.core.File;
import com.dalnovan.cloud.gravity.core.SyncStatus;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.FileList;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FetchGoogleDriveThumbnailsJob extends Job {
    public static final int PRIORITY = 5;
    private static final String TAG = "GDThumbJob";
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    private Drive mService = null;
    private Exception mLastError = null;

    private Activity activity;
    private Boolean mAppendFiles;
    private Context ctx;
    private CloudAccount mAccount;
    private CloudAccountModel mModel;
    GoogleAccountCredential mCredential;
    private String accessToken;


    public FetchGoogleDriveThumbnailsJob(Activity context, CloudAccount account, Boolean appendFiles)

    {
        super(new Params(PRIORITY).requireNetwork());

        // Logs when the job object is built, which may be well before the queue runs it.
        Log.i(TAG, "Scheduled FetchGoogleDriveThumbnailsJob for " + account.getProviderName() + "/" + account.getUsername());


        mAppendFiles = appendFiles;
        activity = context;
        mAccount = account;
        mModel = new CloudAccountModel(context);

        // Picks the Google account by mAccount's username with the full drive scope, the same
        // setup as the metadata job.
        mCredential = GoogleAccountCredential.usingOAuth2(
                context, Arrays.asList("https://www.googleapis.com/auth/drive"))
                .setSelectedAccountName(mAccount.getUsername());
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        mService = new Drive.Builder(
                transport, jsonFactory, mCredential).setApplicationName("Gravity - Cloud Storage Manager").build();
    }


    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {


        // Thumbnails are saved first. The account is only marked synced and saved if both calls
        // return without throwing.
        getDataFromApi(mAppendFiles);

        mAccount = getAccountDetails(mAccount);
        mAccount.setStatus(SyncStatus.SYNCED);
        mModel.save(mAccount);

    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Every throwable makes the queue run the job again from the first page.
        return true;
    }


    /**
     * Get a list of  files from the given account
     */
    private void getDataFromApi(Boolean append) throws Exception {

        // The mask asks only for id and thumbnailLink, so each page of up to 1000 entries carries
        // just those two fields.
        Drive.Files.List request = mService.files().list().setPageSize(1000).setFields("nextPageToken, files(id,thumbnailLink)");


        do {
            try {

                Log.i(TAG, "Downloading next batch of " + request.getPageSize() + " icon urls for " + mAccount.getProviderName() + "/" + mAccount.getUsername());

                FileList result = request.execute();
                List<File> gravityFiles = new ArrayList<File>();

                MapObjects(gravityFiles, result.getFiles());
                // Only the first page uses the caller's append flag; every later page is saved
                // with true.
                mModel.saveFileThumbs(gravityFiles, append);
                append = true;
                request.setPageToken(result.getNextPageToken());

            } catch (IOException e) {
                System.out.println("An error occurred: " + e);
                // Clearing the token ends the loop, and the job ends before the account is marked
                // synced, so the queue runs it again from the first page.
                request.setPageToken(null);
                throw e;
            }
        } while (request.getPageToken() != null && request.getPageToken().length() > 0);
    }

    private void MapObjects(List<File> gravityFiles, List<com.google.api.services.drive.model.File> files) {
        if (files != null) {

            for (com.google.api.services.drive.model.File file : files) {
                // Only the icon URL and remote id are set, and every other field of the File is
                // left at its default.
                File gFile = new File();
                gFile.setIconUrl(file.getThumbnailLink());
                gFile.setRemoteFileID(file.getId());
                gravityFiles.add(gFile);

            }
        }
    }


    private CloudAccount getAccountDetails(CloudAccount account) throws Exception {

        // Overwrites the username with the account's email and fixes the provider name to
        // "google_drive".
        About result = mService.about().get().setFields("storageQuota,user").execute();

        account.setUsername(result.getUser().getEmailAddress());
        account.setProviderName("google_drive");
        account.setQuotaGiven(result.getStorageQuota().getLimit());
        account.setQuotaUsed(result.getStorageQuota().getUsage());
        account.setStatus(SyncStatus.SYNCED);

        try {


            // UserRecoverableAuthIOException extends IOException, so it has to be caught before
            // the broader IOException; both branches log and rethrow.
            accessToken = mCredential.getToken();

            account.setAccessToken(accessToken);

            // Resolves the "root" alias to the real id of the account's root folder.
            com.google.api.services.drive.model.File r = mService.files().get("root").setFields("id").execute();

            if (r != null && r.getId() != null) {
                account.setRootFolderId(r.getId());
            }

        } catch (UserRecoverableAuthIOException e) {
            Log.e(TAG, "Error while getting account's root folder id ", e);
            throw e;
        } catch (IOException e) {
            Log.e(TAG, "Error while getting account's root folder id ", e);
            throw e;
        }

        return account;
    }

}
