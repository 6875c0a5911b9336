package com.dalnovan.cloud.gravity.gravity;

import android.Manifest;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.DbxUsers;
import com.dalnovan.cloud.gravity.core.CloudAccount;
import com.dalnovan.cloud.gravity.core.CloudAccountModel;
import com.dalnovan.cloud.gravity.core.SyncStatus;
import com.dalnovan.cloud.gravity.gravity.jobs.FetchDropboxMetaDataJob;
import com.dalnovan.cloud.gravity.gravity.jobs.FetchGoogleDriveMetaDataJob;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.common.eventbus.Subscribe;
import com.path.android.jobqueue.JobManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class CloudProviderActivity extends AppCompatActivity
        implements EasyPermissions.PermissionCallbacks {
    private final String TAG = "AddAccount";

    private GoogleAccountCredential mCredential;
    private Exception mLastError;
    private AccountsRecyclerAdapter mAccountsRecyclerAdapter;
    private CloudAccountModel mModel;
    protected RecyclerView mAccountsRecyclerView;
    private List<CloudAccount> accounts = new ArrayList<>();
    private ImageButton fab;
    private boolean expanded = false;
    private View fabAction1;
    private View fabAction2;
    private View fabAction3;
    private Activity activity;
    private float offset1;
    private float offset2;
    private float offset3;
    /**
     * ObjectAnimator uses this property name to drive setTranslationY on each action button.
     */
    private static final String TRANSLATION_Y = "translationY";
    private boolean dropBoxAccountSelectorInitiated = false;
    /**
     * These request codes must stay distinct, because onActivityResult uses them to tell the
     * results apart.
     */
    static final int REQUEST_ACCOUNT_PICKER = 1000;
    static final int REQUEST_AUTHORIZATION = 1001;
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;
    private boolean dropBoxAccountSelected = false;
    private boolean googleDriveAccountSelected = false;
    private String accountName;
    private static String[] colours;
    private View mView;
    private GravityApplication app;
    private JobManager mgr;
    private static DbxClientV2 sDbxClient;
    private Tracker t;
    private boolean singleMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_cloud_provider);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Initialize the account model manager
        mModel = new CloudAccountModel(this);

        // The list starts empty until BuildAccountsTask loads the stored accounts off the main
        // thread.
        mAccountsRecyclerAdapter = new AccountsRecyclerAdapter(new ArrayList<CloudAccount>());
        mAccountsRecyclerView = (RecyclerView) findViewById(R.id.rvAccounts);
        mAccountsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAccountsRecyclerView.setAdapter(mAccountsRecyclerAdapter);
        mAccountsRecyclerAdapter.notifyDataSetChanged();
        app = (GravityApplication) getApplication();
        mgr = app.getJobManager();

        new BuildAccountsTask().execute();


        // Initialize credentials.
        mCredential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList("https://www.googleapis.com/auth/drive"))
                .setBackOff(new ExponentialBackOff());


        //Floating action button related code
        final ViewGroup fabContainer = (ViewGroup) findViewById(R.id.fab_container);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fabAction1 = findViewById(R.id.fab_action_1);
        fabAction2 = findViewById(R.id.fab_action_2);
        fabAction3 = findViewById(R.id.fab_action_3);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expanded = !expanded;

                if (expanded) {
                    expandFab();
                } else {
                    collapseFab();
                }
            }
        });

        // The translation and pre-draw APIs used here need API 11 or later. On older devices the
        // offsets stay 0, and the up button in the header is not enabled either.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            fabContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {

                    // The listener removes itself before doing anything else. Offsets are measured
                    // once, after layout gives real Y positions and before the first frame.
                    // Returning true lets that first frame draw with the buttons already moved.
                    fabContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                    // have to call this only once, otherwise it ends to a loop

                    // Move the action buttons onto the main button so they start hidden behind it
                    offset1 = fab.getY() - fabAction1.getY();
                    // Each offset is the distance from an action button down to the main button.
                    // For example, with the fab at Y=900 and action 1 at Y=700, offset1 is 200, so
                    // the button is drawn 200 px lower, hidden behind the fab. The expand and
                    // collapse animators reuse these values, so they hold 0 until this listener
                    // has run.
                    fabAction1.setTranslationY(offset1);

                    offset2 = fab.getY() - fabAction2.getY();
                    fabAction2.setTranslationY(offset2);

                    offset3 = fab.getY() - fabAction3.getY();
                    fabAction3.setTranslationY(offset3);

                    return true;

                }
            });


            // Show the back button in the header bar.
            try {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            } catch (Exception ex) {
                Log.e(TAG, ex.getLocalizedMessage(), ex);
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        GravityApplication.getEventBus().unregister(this);

    }

    /**
     * Chooses a colour (from an array of colours) at random, that has not been used
     */
    private String chooseRandomIconColour() {
        // This default is returned when the colour array resource is empty.
        String retval = "#E91E63";

        // The colour array is static, so it is read from resources once per process and shared by
        // every instance.
        if (colours == null) {
            colours = getResources().getStringArray(R.array.accountIconColours);
        }

        if (colours.length > 0) {
            Random rand = new Random();
            int cnt = 0;
            int idx = rand.nextInt(colours.length);

            retval = colours[idx];
            // Retries at most 6 more times. After that the last colour drawn is kept even if
            // another account already uses it, so the loop always ends.
            while (checkIfColorWasUsed(retval) && cnt < 6) {
                cnt++;
                idx = rand.nextInt(colours.length);
                retval = colours[idx];
            }
        }

        return retval;
    }

    /**
     * Chaecks if there is an account using the provided colour for its icon. True - colour was used;
     * False - Colour was not used
     */
    private boolean checkIfColorWasUsed(String color) {
        boolean retval = false;

        // If no account list is loaded, every colour counts as unused.
        if (accounts != null) {
            for (CloudAccount acct : accounts) {
                // The comparison ignores case, so "#e91e63" and "#E91E63" count as the same
                // colour. An account with no icon colour never matches.
                if (color.equalsIgnoreCase(acct.getIconColor())) {
                    retval = true;
                    break;
                }
            }
        }

        return retval;
    }

    private void collapseFab() {
        fab.setImageResource(R.drawable.ic_menu_add_cloud);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                createCollapseAnimator(fabAction1, offset1),
                createCollapseAnimator(fabAction2, offset2),
                createCollapseAnimator(fabAction3, offset3));
        // The buttons are hidden once the slide back behind the fab has been seen, unless they
        // were expanded again meanwhile.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!expanded) {
                    fabAction1.setVisibility(View.INVISIBLE);
                    fabAction2.setVisibility(View.INVISIBLE);
                    fabAction3.setVisibility(View.INVISIBLE);
                }
            }
        });
        animatorSet.start();
        animateFab(true);
    }

    private void expandFab() {
        if (!isDeviceOnline()) {
            fab = (FloatingActionButton)findViewById(R.id.fab);
            Snackbar.make(fab, "Network connection is not available at the moment.", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        } else {
            // The buttons are made visible before the animation starts, so the slide out from
            // behind the fab can be seen.
            fab.setImageResource(R.drawable.ic_menu_add_cloud);
            fabAction1.setVisibility(View.VISIBLE);
            fabAction2.setVisibility(View.VISIBLE);
            fabAction3.setVisibility(View.VISIBLE);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    createExpandAnimator(fabAction1, offset1),
                    createExpandAnimator(fabAction2, offset2),
                    createExpandAnimator(fabAction3, offset3));
            animatorSet.start();
            animateFab(false);
        }
    }

    private Animator createCollapseAnimator(View view, float offset) {
        // Collapsing slides a button from its laid-out place (0) back to its offset behind the
        // fab. Expanding runs the same path in reverse.
        return ObjectAnimator.ofFloat(view, TRANSLATION_Y, 0f, offset)
                .setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
    }

    private Animator createExpandAnimator(View view, float offset) {
        return ObjectAnimator.ofFloat(view, TRANSLATION_Y, offset, 0f)
                .setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
    }

    private void animateFab(Boolean hide) {
        Drawable drawable = fab.getDrawable();
        // Only an animated drawable is started. A static icon is left as it is.
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }

    /**
     * User pressed Google Drive logo on the activity form
     */
    public void addGoogleDriveAccount(View view) {
        // A new Google account is refused only when one was already added and singleMode is true.
        // With singleMode false, further accounts can always be added.
        if (!googleDriveAccountSelected || !singleMode) {
            if(isGooglePlayServicesAvailable()){
                mCredential = GoogleAccountCredential.usingOAuth2(
                    getBaseContext(), Arrays.asList(
                            "https://www.googleapis.com/auth/drive.file",
                            "https://www.googleapis.com/auth/drive.photos.readonly",
                            "https://www.googleapis.com/auth/drive"))
                    .setBackOff(new ExponentialBackOff());

                // If no activity can handle the account picker intent, the error is logged and no
                // account is added.
                try {
                    chooseAccount();
                }catch (ActivityNotFoundException ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            } else {
                acquireGooglePlayServices();
            }
        }
    }

    /**
     * Attempt to call the API, after verifying that all the preconditions are
     * satisfied. The preconditions are: Google Play Services installed, an
     * account was selected and the device currently has online access. If Play
     * Services or the account is missing, the user is prompted; when offline
     * nothing is done.
     */
    private void getResultsFromApi() {
        // The preconditions are checked in order: Play Services, then a selected account, then
        // connectivity. Each failed step either prompts the user or stops. A prompt's result comes
        // back through onActivityResult, which calls this method again.
        if (! isGooglePlayServicesAvailable()) {
            acquireGooglePlayServices();
        } else if (mCredential.getSelectedAccountName() == null) {
            chooseAccount();
        } else if (! isDeviceOnline()) {
            // Nothing is done while offline.
        } else {
            // Create cloud account
            CloudAccount acct = new CloudAccount();
            // A PENDING account is saved first so it shows in the list at once.
            // MakeAboutScreenRequestTask later saves the filled-in SYNCED version.
            acct.setProviderName("google_drive");
            acct.setUsername(mCredential.getSelectedAccountName());
            acct.setStatus(SyncStatus.PENDING);
            acct.setIconColor(chooseRandomIconColour());

            CloudAccountModel m = new CloudAccountModel(this.getApplicationContext());
            m.save(acct);

            // Create a new adapter to  repopulate the list of accounts
            mAccountsRecyclerAdapter = new AccountsRecyclerAdapter(
                    m.getAccounts());

            // The adapter is replaced rather than updated, because the model returns a fresh list.
            mAccountsRecyclerView.setAdapter(mAccountsRecyclerAdapter);
            mAccountsRecyclerAdapter.notifyDataSetChanged();

            // The token task, the quota/user request and the metadata job are started
            // independently, and their order of completion is not fixed.
            new GetDriveAccessTokenTask().execute(mCredential);
            new MakeAboutScreenRequestTask(mCredential).execute();
            mgr.addJob(new FetchGoogleDriveMetaDataJob(activity, acct, true));

            // Together with singleMode, blocks adding another Google account.
            googleDriveAccountSelected = true;
        }

    }

    /**
     * Attempts to set the account used with the API credentials. If an account
     * name is already set it will use that one; otherwise an account
     * picker dialog will be shown to the user. Note that the setting the
     * account to use with the credentials object requires the app to have the
     * GET_ACCOUNTS permission, which is requested here if it is not already
     * present. The AfterPermissionGranted annotation indicates that this
     * function will be rerun automatically whenever the GET_ACCOUNTS permission
     * is granted.
     */
    @AfterPermissionGranted(REQUEST_PERMISSION_GET_ACCOUNTS)
    private void chooseAccount() {
        // GET_ACCOUNTS is needed before the credential can select an account. If it is missing,
        // the permission request runs instead, and the annotation reruns this method once it is
        // granted.
        if (EasyPermissions.hasPermissions(
                this, Manifest.permission.GET_ACCOUNTS)) {
            if (accountName != null) {
                mCredential.setSelectedAccountName(accountName);
                getResultsFromApi();
            } else {
                // Start a dialog from which the user can choose an account
                startActivityForResult(
                        mCredential.newChooseAccountIntent(),
                        REQUEST_ACCOUNT_PICKER);
            }
        } else {
            // Request the GET_ACCOUNTS permission via a user dialog
            EasyPermissions.requestPermissions(
                    this,
                    "This app needs to access your Google account (via Contacts).",
                    REQUEST_PERMISSION_GET_ACCOUNTS,
                    Manifest.permission.GET_ACCOUNTS);
        }
    }

    /**
     * Respond to requests for permissions at runtime for API 23 and above.
     *
     * @param requestCode  The request code passed in
     *                     requestPermissions(android.app.Activity, String, int, String[])
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result to EasyPermissions is what lets the AfterPermissionGranted method
        // rerun.
        EasyPermissions.onRequestPermissionsResult(
                requestCode, permissions, grantResults, this);
    }

    /**
     * Callback for when a permission is granted using the EasyPermissions
     * library.
     *
     * @param requestCode The request code associated with the requested
     *                    permission
     * @param list        The requested permission list. Never null.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        // Do nothing.
    }

    /**
     * Callback for when a permission is denied using the EasyPermissions
     * library.
     *
     * @param requestCode The request code associated with the requested
     *                    permission
     * @param list        The requested permission list. Never null.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        // Do nothing.
    }


    /**
     * Checks whether the device currently has a network connection.
     *
     * @return true if the device has a network connection, false otherwise.
     */
    private boolean isDeviceOnline() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, which counts as offline.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }


    /**
     * Check that Google Play services APK is installed and up to date.
     *
     * @return true if Google Play Services is available and up to
     * date on this device; false otherwise.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        final int connectionStatusCode =
                apiAvailability.isGooglePlayServicesAvailable(this);
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    /**
     * Attempt to resolve a missing, out-of-date, invalid or disabled Google
     * Play Services installation via a user dialog, if possible.
     */
    private void acquireGooglePlayServices() {
        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        final int connectionStatusCode =
                apiAvailability.isGooglePlayServicesAvailable(this);
        // If the problem cannot be resolved by the user, no dialog is shown and the flow stops.
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
        }
    }


    /**
     * Display an error dialog showing that Google Play Services is missing
     * or out of date.
     *
     * @param connectionStatusCode code describing the presence (or lack of)
     *                             Google Play Services on this device.
     */
    void showGooglePlayServicesAvailabilityErrorDialog(
            final int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        Dialog dialog = apiAvailability.getErrorDialog(
                CloudProviderActivity.this,
                connectionStatusCode,
                REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }



    /**
     * An asynchronous task that handles the Drive API call.
     * Placing the API calls in their own task ensures the UI stays responsive.
     */
    public class MakeAboutScreenRequestTask extends AsyncTask<Void, Void, CloudAccount> {
        private Drive mService = null;
        private Exception mLastError = null;
        private GoogleAccountCredential mCredential2;

        public MakeAboutScreenRequestTask(GoogleAccountCredential credential) {
            mCredential2 = credential;
            // Each task builds its own Drive service, bound to the credential passed in.
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            mService = new Drive.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName("Gravity - file manager.")
                    .build();
        }

        /**
         * Background task to call Drive API.
         * @param params no parameters needed for this task.
         */
        @Override
        protected CloudAccount doInBackground(Void... params) {
            // Returns null when Drive asked for user consent. Then onPostExecute saves nothing.
            CloudAccount acct = null;
            try {
                acct = getDataFromApi();
            } catch (UserRecoverableAuthIOException ex) {
                ex.printStackTrace();
                Log.e(TAG, ex.getMessage(), ex);

                //TODO: This code needs to be refactored.
                Intent allowAccessIntent = ex.getIntent();
                startActivityForResult(allowAccessIntent,
                        REQUEST_AUTHORIZATION);
            } catch (Exception e) {
                Log.e(TAG, "Error in downloading quota info: ", e);
                mLastError = e;
                // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a failed
                // request saves no account.
                cancel(true);
            }

            return acct;
        }

        /**
         * Fetch a list of the quota information of the current user.
         * @return A cloud account object populated with the user's account information.
         * @throws Exception
         */
        private CloudAccount getDataFromApi() throws Exception {
            About result;
            CloudAccount acct = new CloudAccount();


            // The field mask limits the response to the quota and user parts. Other fields of
            // About are left unset.
            result = mService.about().get().setFields("storageQuota,user").execute();


            acct.setUsername(result.getUser().getEmailAddress());
            acct.setProviderName("google_drive");
            acct.setQuotaGiven(result.getStorageQuota().getLimit());
            acct.setQuotaUsed(result.getStorageQuota().getUsage());
            acct.setStatus(SyncStatus.SYNCED);
            try {
                acct.setAccessToken(mCredential2.getToken());

                // "root" is the Drive alias for the top folder. Asking only for "id" turns it into
                // the real folder id stored on the account.
                File root = mService.files().get("root").setFields("id").execute();
                if (root != null) {
                    if (root.getId() != null) {
                        acct.setRootFolderId(root.getId());
                    }
                }
            } catch (UserRecoverableAuthIOException ex) {
                ex.printStackTrace();
                Log.e(TAG, ex.getMessage(), ex);

                //TODO: This code needs to be refactored.
                Intent allowAccessIntent = ex.getIntent();
                startActivityForResult(allowAccessIntent,
                        REQUEST_AUTHORIZATION);
                // If consent is needed for the token or root lookup, the whole account is
                // discarded rather than saved without a token.
                acct = null;
            } catch (Exception ex) {
                Log.e(TAG, "Error while getting account's root folder id ", ex);
                // Other failures are rethrown, so doInBackground cancels the task.
                throw ex;
            }

            return acct;
        }


        @Override
        protected void onPostExecute(CloudAccount acct) {
            // A null account means the request stopped at a consent prompt, and nothing is saved
            // or announced.
            if (acct != null) {

                Log.i(TAG, "User account Quota:" + acct.getQuotaGiven());

                CloudAccountModel m = new CloudAccountModel(
                        getApplicationContext());
                m.save(acct);

                CloudAccountAddedEvent evt = new CloudAccountAddedEvent(acct, getApplicationContext());
                GravityApplication.getEventBus().post(evt);

                // The cached list is emptied so the rebuild reads the accounts again from storage.
                accounts = new ArrayList<>();
                new BuildAccountsTask().execute();

            }

        }

    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every successful result goes back through getResultsFromApi, which checks all the
        // preconditions again. Cancelled results end the flow silently.
        switch (requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode == RESULT_OK) {
                    getResultsFromApi();
                }
                break;

            case REQUEST_ACCOUNT_PICKER:
                if (resultCode == RESULT_OK && data != null &&
                        data.getExtras() != null) {

                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                    // Without an account name in the result, the credential stays unset and
                    // nothing is added.
                    if (accountName != null) {
                        mCredential.setSelectedAccountName(accountName);
                        getResultsFromApi();
                    }
                }

                break;
            case REQUEST_AUTHORIZATION:
                if (resultCode == RESULT_OK) {
                    getResultsFromApi();
                }
                break;
        }
    }

    /**
     * Handles the response of the account selection operation back into this
     * activity.
     */
    protected void onActivityResult2(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "Entered into CloudProviderActivity.onActivityResult");
        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                if (resultCode == RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                    String accountType=
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);

                    if (accountName != null) {

                        if (accountType.equalsIgnoreCase("com.google")) {

                            // Create cloud account
                            CloudAccount acct = new CloudAccount();
                            acct.setProviderName("google_drive");
                            acct.setUsername(mCredential.getSelectedAccountName());
                            acct.setStatus(SyncStatus.PENDING);
                            acct.setIconColor(chooseRandomIconColour());

                            CloudAccountModel m = new CloudAccountModel(this.getApplicationContext());
                            m.save(acct);

                            // Create a new adapter to repopulate the list of accounts
                            mAccountsRecyclerAdapter = new AccountsRecyclerAdapter(
                                    m.getAccounts());

                            mAccountsRecyclerView.setAdapter(mAccountsRecyclerAdapter);
                            mAccountsRecyclerAdapter.notifyDataSetChanged();

                            chooseAccount();
                            new GetDriveAccessTokenTask().execute(mCredential);
                            new MakeAboutScreenRequestTask(mCredential).execute();
                            mgr.addJob(new FetchGoogleDriveMetaDataJob(activity, acct, true));
                            googleDriveAccountSelected = true;
                        }
                        if (accountType.equalsIgnoreCase("com.microsoft.skydrive")) {

                            // Create cloud account
                            CloudAccount acct = new CloudAccount();
                            acct.setProviderName("OneDrive");
                            acct.setUsername(accountName);
                            acct.setStatus(SyncStatus.PENDING);
                            acct.setIconColor(chooseRandomIconColour());

                            CloudAccountModel m = new CloudAccountModel(this.getApplicationContext());
                            m.save(acct);

                            // Create a new adapter to repopulate the list of accounts
                            mAccountsRecyclerAdapter = new AccountsRecyclerAdapter(
                                    m.getAccounts());

                            mAccountsRecyclerView.setAdapter(mAccountsRecyclerAdapter);
                            mAccountsRecyclerAdapter.notifyDataSetChanged();

                            mCredential.setSelectedAccountName(accountName);
                            new GetDriveAccessTokenTask().execute(mCredential);
                            new MakeAboutScreenRequestTask(mCredential).execute();
                        }
                    }
                }
                break;
            case REQUEST_AUTHORIZATION:
                if (resultCode == RESULT_OK) {
                    throw  new Resources.NotFoundException();
                } else {
                    startActivityForResult(
                            mCredential.newChooseAccountIntent(),
                            REQUEST_ACCOUNT_PICKER);
                }

                break;
        }
    }

    /**
     * An asynchronous task to get an auth token for the current user.
     */
    public class GetDriveAccessTokenTask extends AsyncTask<GoogleAccountCredential, Void, String> {

        /**
         * Background task to get auth token for current user.
         * @param params parameter 1 - Credential object for the user
         */
        @Override
        protected String doInBackground(GoogleAccountCredential... params) {
            // Returns null on any failure. Only whether a token exists is logged, never the token
            // itself.
            String token =null;
            try {
                token  = params[0].getToken();
            } catch (UserRecoverableAuthIOException ex) {
                ex.printStackTrace();
                Log.e(TAG, ex.getMessage(), ex);

                //TODO: This code needs to be refactored.
                Intent allowAccessIntent = ex.getIntent();
                startActivityForResult(allowAccessIntent,
                        REQUEST_AUTHORIZATION);
             } catch (IOException ex2) {
                ex2.printStackTrace();
            } catch (GoogleAuthException ex3) {
                ex3.printStackTrace();
            }
            return token;

        }


        @Override
        protected void onPostExecute(String s) {
            // Logs only whether a token was obtained. The token value is not kept by this task.
            Log.i(TAG, "Access token obtained:" + (s != null));
        }


    }


    /**
     * Gets the ID of an account along with the provider.
     */
    private int getAccountId(CloudAccount acct){
        // -1 means no stored account matches.
        int retval = -1;

        // The list is loaded from the model only when the cached list is empty.
        if (accounts.size() < 1) {
            accounts = mModel.getAccounts();
        }

        for (CloudAccount account: accounts) {
            // An account is identified by username and provider together, ignoring case. The same
            // email under Dropbox and Google Drive gives two different ids.
            if (account.getUsername().equalsIgnoreCase(acct.getUsername())
                    && account.getProviderName().equalsIgnoreCase(acct.getProviderName())) {

                retval = account.getAccountId();
                break;
            }
        }

        return retval;
    }

    public void addDropboxAccount(View view) {
        // Same rule as for Google Drive: a Dropbox sign-in is blocked only when one was already
        // selected and singleMode is true.
        if (!dropBoxAccountSelected || !singleMode) {
            Auth.startOAuth2Authentication(CloudProviderActivity.this, getString(R.string.app_key));

            // onResume uses this flag to know it is coming back from the Dropbox sign-in screen.
            dropBoxAccountSelectorInitiated = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause means event bus callbacks such as
        // metaDataLoaded arrive only while this screen is in the foreground.
        GravityApplication.getEventBus().register(this);

        // The flag is cleared before the token is read. A later resume, such as returning from
        // another screen, then does not process the same token again.
        if (dropBoxAccountSelectorInitiated) {
            dropBoxAccountSelectorInitiated = false;

            Log.i(TAG, "Entered into CloudProviderActivity.onresume");
            String accessToken = Auth.getOAuth2Token(); //generate Access Token
            // A null token means no Dropbox authorisation came back, and no account is added.
            if (accessToken != null) {
                Log.i(TAG, "Dropbox access token received.");
                String[] at = new String[1];
                at[0] = accessToken;
                new GetDropboxAccountTask(at).execute();
            }

        }


    }

    private class BuildAccountsTask extends AsyncTask<Void, Void, List<CloudAccount>> {
        @Override
        protected void onPostExecute(List<CloudAccount> result) {
            // A new adapter is built from the loaded list. The change notification is posted to
            // the view's queue so it runs after setAdapter below.
            mAccountsRecyclerAdapter = new AccountsRecyclerAdapter(result);
            mAccountsRecyclerView.post(new Runnable(){

                 @Override
                public void run() {
                     mAccountsRecyclerAdapter.notifyDataSetChanged();
                 }
                });

            mAccountsRecyclerView.setAdapter(mAccountsRecyclerAdapter);
        }

         @Override
        protected List<CloudAccount> doInBackground(Void... params) {
            // Also refreshes the cached account list that the colour and id lookups read.
            accounts = mModel.getAccounts();
            return accounts;
        }

    }

    public class GetDropboxAccountTask extends AsyncTask<Void, Void, CloudAccount> {
        private String accessToken;

        public GetDropboxAccountTask(String[] at) {
            accessToken = at[0];
            Log.i(TAG, "Dropbox AT received:" + (accessToken != null));
        }

        @Override
        protected CloudAccount doInBackground(Void... params) {
            DbxClientV2 dbxClient = null;
            // The result is never null. When the lookup fails, it holds only an icon colour and is
            // not saved.
            CloudAccount acct = new CloudAccount();

            acct.setIconColor(chooseRandomIconColour());


            Log.i(TAG, "Fetching Dropbox account info.");

                // Failing to build the client leaves dbxClient null, and the lookup below is
                // skipped.
                try {
                    dbxClient = GetDropBoxService(accessToken);
                } catch (Exception ex) {
                    Log.e(TAG, "Error in obtaining dropbox service instance.", ex);
                }

                if (dbxClient != null) {
                    try {
                        DbxUsers.FullAccount dbxAccount = dbxClient.users.getCurrentAccount();
                        DbxUsers.SpaceUsage dbxSpaceUsage = dbxClient.users.getSpaceUsage();


                        // The account is saved only when both the email and the space usage were
                        // returned.
                        if (dbxAccount.email != null && dbxSpaceUsage != null) {
                            acct.setProviderName("dropbox");
                            acct.setUsername(dbxAccount.email);
                            acct.setAccessToken(accessToken);
                            acct.setDisplayName(dbxAccount.name.displayName);

                            // Any exception from these calls, including the allocation accessor,
                            // is caught below and leaves the account unsaved.
                            acct.setQuotaGiven(dbxSpaceUsage.allocation.getIndividual().allocated);
                            acct.setQuotaUsed(dbxSpaceUsage.used);
                            // Dropbox accounts store the fixed id "root" instead of a looked-up
                            // folder id.
                            acct.setRootFolderId("root");
                            acct.setStatus(SyncStatus.PENDING);

                            CloudAccountModel m = new CloudAccountModel(
                                    getApplicationContext());
                            // The account is saved with PENDING status, ready for the metadata job
                            // queued in onPostExecute.
                            m.save(acct);
                        }
                    } catch (Exception ex) {
                        Log.i(TAG, "Failed to obtain dropbox account info.", ex);
                    }
                }

            return acct;
        }


        @Override
        protected void onPostExecute(CloudAccount result) {
            // Runs with the object from doInBackground, whether or not it was saved. Only a saved
            // account has a token, which the metadata job's client cannot be built without.
            Log.i(TAG, "Dropbox username:" + result.getUsername());

            new BuildAccountsTask().execute();

            if (result.getAccessToken() != null) {
                mgr.addJob(new FetchDropboxMetaDataJob(activity, result, false));

                CloudAccountAddedEvent evt = new CloudAccountAddedEvent(result, getApplicationContext());
                GravityApplication.getEventBus().post(evt);

                dropBoxAccountSelected = true;
            }

        }
    }

    public void addOneDriveAccount(View view) {

        GravityApplication application = (GravityApplication) getApplication();
        // The attempt is recorded for analytics, then the user is told that OneDrive cannot be
        // added.
        application.captureEventForAnalytics(GravityApplication.TrackerName.APP_TRACKER,
                "Add account", "Account Management", "UnmetIntentToAdd", "OneDrive");

        Snackbar.make(view, "Ops! OneDrive has not yet been integrated. Sorry.", Snackbar.LENGTH_LONG).setAction("Action", null).show();
    }

    public DbxClientV2 GetDropBoxService(String OAuthToken) {

        // The locale string, such as "en_US", is sent with every request this client makes.
        String userLocale = Locale.getDefault().toString();
        DbxRequestConfig requestConfig = new DbxRequestConfig(
                "Gravity Cloud Manager", userLocale, OkHttpRequestor.Instance);

        // A new client is built on every call. It is not stored in sDbxClient.
        return new DbxClientV2(requestConfig, OAuthToken, DbxHost.Default);
    }

    /**
     * Called by the event bus when metadata finishes loading. The account list is rebuilt so the
     * updated status is shown.
     */
    @Subscribe
    public void metaDataLoaded(MetadataLoadedEvent event) {

        Log.i(TAG, "Received MetadataLoadedEvent for: " + event.getAccount().getProviderName() + "/" + event.getAccount().getUsername());
        new BuildAccountsTask().execute();
    }



}
