/*
 * Lists every file visible to one Google Drive account in pages of up to 1000 entries, maps each
 * to the app's File model and saves each page through CloudAccountModel. It then reads the user's
 * email, storage quota, OAuth token and real root folder id into the account, marks it synced,
 * saves it and posts a MetadataLoadedEvent. The constructor builds one OAuth2 credential for the
 * account's username with the full drive scope, plus one Drive service. onRun uses that service
 * for both the file listing and the account details. Drive supplies parent ids directly, so
 * parents are stored as given.
 */
package com.dalnovan.cloud.gravity.gravity.jobs;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.dalnovan.cloud.gravity.core.CloudAccount;
import com.dalnovan.cloud.gravity.core.CloudAccountModel;
import com.dalnovan.cloud.gravity.core.File;
import com.dalnovan.cloud.gravity.core.FsObjectType;
import com.dalnovan.cloud.gravity.core.SyncStatus;
import com.dalnovan.cloud.gravity.gravity.GravityApplication;
import com.dalnovan.cloud.gravity.gravity.MetadataLoadedEvent;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class FetchGoogleDriveMetaDataJob extends Job {
    public static final int PRIORITY = 1;
    private static final String TAG = "GDriveMetaDataTask";
    static final int REQUEST_ACCOUNT_PICKER = 1000;
    static final int REQUEST_AUTHORIZATION = 1001;
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;
    private Drive mService = null;
    private Exception mLastError = null;

    private Activity activity;
    private Boolean mAppendFiles;
    private Context ctx;
    private CloudAccount mAccount;
    private CloudAccountModel mModel;
    GoogleAccountCredential mCredential;
    private String accessToken;

    public FetchGoogleDriveMetaDataJob(Activity context, CloudAccount account, Boolean appendFiles)

    {
        super(new Params(PRIORITY).requireNetwork());
        mAppendFiles = appendFiles;
        activity = context;
        mAccount = account;
        mModel = new CloudAccountModel(context);

        // The credential picks the Google account by mAccount's username, so that username must
        // name an account known to the device.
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


        // Files come first, then account details. Unlike the Dropbox job, getAccountDetails
        // rethrows its errors, so a failure in either step skips the save and the event.
        getDataFromApi(mAppendFiles);

        mAccount = getAccountDetails(mAccount);
        mAccount.setStatus(SyncStatus.SYNCED);
        mModel.save(mAccount);

        GravityApplication.getEventBus().post(new MetadataLoadedEvent (mAccount));


    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Every throwable makes the queue run the whole job again from the first page.
        return true;
    }


    /**
     * Get a list of  files from the given account
     */
    private void getDataFromApi(Boolean append) throws Exception {

        // The field mask limits each response to the page token and the listed file fields; any
        // field MapObjects reads that is not in this mask comes back null.
        Drive.Files.List request = mService.files().list().setPageSize(1000).setFields("nextPageToken, files(imageMediaMetadata(height,location,time,width),contentHints,description,fileExtension,folderColorRgb,webContentLink,fullFileExtension,id,md5Checksum,mimeType,modifiedTime,name,originalFilename,parents,size,thumbnailLink,trashed)");

        // Folders are listed first, then files from most recently modified, then by name.
        request.setOrderBy("folder,modifiedTime desc,name");


        do {
            try {

                Log.i(TAG, "Downloading next batch of " + request.getPageSize() );

                FileList result = request.execute();
                List<File> gravityFiles = new ArrayList<File>();

                MapObjects(gravityFiles, result.getFiles());
                // Only the first page uses the caller's append flag; every later page is saved
                // with true.
                mModel.saveFiles(gravityFiles, append);
                append = true;
                // A null or empty next token ends the loop below.
                request.setPageToken(result.getNextPageToken());

            } catch (Exception e) {
                System.out.println("An error occurred: " + e);
                // Any error clears the token and ends the job before the account is marked synced,
                // so the queue runs it again from the first page.
                request.setPageToken(null);
                throw e;
            }
        } while (request.getPageToken() != null && request.getPageToken().length() > 0);
    }

    private void MapObjects(List<File> gravityFiles, List<com.google.api.services.drive.model.File> files) {
        if (files != null) {

            for (com.google.api.services.drive.model.File file : files) {
                File gFile = new File();
                gFile.setAccount(mAccount);
                // No query filter is set, so trashed files are listed too and stored with the
                // deleted flag set.
                gFile.setDeleted(file.getTrashed());
                gFile.setDescription(file.getDescription());
                gFile.setExtension(file.getFileExtension());

                // The display name is preferred; originalFilename is the fallback when the name is
                // missing.
                if (file.getName() != null)  {
                    gFile.setFilename(file.getName());
                }
                else {
                    gFile.setFilename(file.getOriginalFilename());
                }

                gFile.setIconUrl(file.getThumbnailLink());
                gFile.setDownloadUrl(file.getWebContentLink());
                gFile.setMD5(file.getMd5Checksum());
                gFile.setMimeType(file.getMimeType());
                gFile.setRemoteFileID(file.getId());
                gFile.setType(FsObjectType.File);

                if (file.getImageMediaMetadata()!= null){

                    if (file.getImageMediaMetadata().getTime()!=null) {
                        // convertExif returns null for an unparseable string, so the time taken
                        // can still end up unset.
                        gFile.setMediaTimeTaken(convertExif(file.getImageMediaMetadata().getTime()));
                   }
                }

                if (file.getImageMediaMetadata() != null){
                    // Dimensions are stored only when both height and width are present.
                    if (file.getImageMediaMetadata().getHeight() != null && file.getImageMediaMetadata().getWidth() != null) {
                        gFile.setMediaHeight(file.getImageMediaMetadata().getHeight());
                        gFile.setMediaWidth(file.getImageMediaMetadata().getWidth());

                    }

                    if (file.getImageMediaMetadata().getLocation() != null)  {
                        gFile.setMediaLatitude(file.getImageMediaMetadata().getLocation().getLatitude());
                        gFile.setMediaLongitude(file.getImageMediaMetadata().getLocation().getLongitude());
                    }
                }

                // Drive marks folders by this mime type, which is the only thing that switches the
                // type to Folder.
                if (file.getMimeType().equalsIgnoreCase("application/vnd.google-apps.folder")){
                    gFile.setType(FsObjectType.Folder);
                }

                // Drive's DateTime value is in milliseconds since the epoch, which Date expects.
                gFile.setModifiedDate(new Date(file.getModifiedTime().getValue()));
                // Drive's own parent ids are stored as they come, so no placeholder step is needed
                // here.
                gFile.setParentFolderId(file.getParents());
                gFile.setSize(file.getSize());

                gravityFiles.add(gFile);

            }
        }
    }

    /**
     * Parses the EXIF style of year, month and day separated by colons, then the time, in the
     * default time zone. On a parse error it logs and returns null. A new formatter is built on
     * each call, so no formatter state is shared between callers.
     */
    public static Date convertExif(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        Date d = null;
        try {
            d = sdf.parse(date);
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage());
        }
        return d;
    }


    private CloudAccount getAccountDetails(CloudAccount account) throws Exception {

        // Only storageQuota and user are requested; the username is then replaced by the account's
        // email and the provider name is fixed to "google_drive".
        About result = mService.about().get().setFields("storageQuota,user").execute();

        account.setUsername(result.getUser().getEmailAddress());
        account.setProviderName("google_drive");
        account.setQuotaGiven(result.getStorageQuota().getLimit());
        account.setQuotaUsed(result.getStorageQuota().getUsage());
        account.setStatus(SyncStatus.SYNCED);

        try {


            // The fresh OAuth token is stored on the account. Both catch branches below log and
            // rethrow, so a failure here aborts onRun before the save and the queue retries.
            accessToken = mCredential.getToken();

            account.setAccessToken(accessToken);

            // Asking for "root" with only the id field resolves the alias to the real id of the
            // root folder.
            com.google.api.services.drive.model.File r = mService.files().get("root").setFields("id").execute();

            if (r != null && r.getId() != null) {
                account.setRootFolderId(r.getId());
            }

        } catch (UserRecoverableAuthIOException e) {
            Log.e(TAG, "Error while getting account's root folder id ", e);
            throw e;
        } catch (Exception e) {
            Log.e(TAG, "Error while getting account's root folder id ", e);
            throw e;
        }

        return account;
    }

}
