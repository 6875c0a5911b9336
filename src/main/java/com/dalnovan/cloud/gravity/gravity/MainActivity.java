package com.dalnovan.cloud.gravity.gravity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.dalnovan.cloud.gravity.core.CloudAccount;
import com.dalnovan.cloud.gravity.core.CloudAccountModel;
import com.dalnovan.cloud.gravity.core.File;
import com.dalnovan.cloud.gravity.core.FsObjectType;
import com.dalnovan.cloud.gravity.gravity.jobs.FetchGoogleDriveThumbnailsJob;
import com.google.common.eventbus.Subscribe;

import java.util.List;

/**
 * The main screen: the files of one folder, or the root files of every account when no folder
 * is given.
 */
public class MainActivity extends AppCompatActivity {
    public static final String EXTRA_FOLDER_ID = "folderId";
    private static final int THUMBNAIL_SIZE = 220;
    private final String TAG = "Main";

    private CloudAccountModel mModel;
    private RecyclerView mFilesRecyclerView;
    private String folderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Null for the root files of every account.
        folderId = getIntent().getStringExtra(EXTRA_FOLDER_ID);
        mModel = new CloudAccountModel(this);
        mFilesRecyclerView = (RecyclerView) findViewById(R.id.rvFiles);
        mFilesRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        GravityApplication app = (GravityApplication) getApplication();
        // Each opened folder is a screen of its own; the Drive thumbnail links are refreshed by the
        // root screen only, not once more for every folder.
        if (!app.goToWifiSettingsIfDisconnected() && folderId == null) {
            for (CloudAccount account : mModel.getAccounts()) {
                if ("google_drive".equalsIgnoreCase(account.getProviderName())) {
                    app.getJobManager().addJob(new FetchGoogleDriveThumbnailsJob(this, account, true));
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GravityApplication.getEventBus().register(this);
        GravityApplication.getSyncEventBus().register(this);
        new BuildFilesTask().execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GravityApplication.getEventBus().unregister(this);
        GravityApplication.getSyncEventBus().unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_accounts) {
            startActivity(new Intent(this, CloudProviderActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A folder opens this screen again for that folder. Images are opened by the adapter itself.
     */
    @Subscribe
    public void fileClicked(FileListActionEvent event) {
        File file = event.getFile();
        if (file.getType() == FsObjectType.Folder) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra(EXTRA_FOLDER_ID, file.getRemoteFileID());
            startActivity(intent);
        }
    }

    @Subscribe
    public void metaDataLoaded(MetadataLoadedEvent event) {
        Log.i(TAG, "Received MetadataLoadedEvent for: " + event.getAccount());
        new BuildFilesTask().execute();
    }

    private class BuildFilesTask extends AsyncTask<Void, Void, List<File>> {
        @Override
        protected List<File> doInBackground(Void... params) {
            return mModel.getChildren(folderId);
        }

        @Override
        protected void onPostExecute(List<File> result) {
            // The full-screen viewer reads the shown list by the adapter's positions.
            GravityApplication.setFilesList(result);
            mFilesRecyclerView.setAdapter(new FilesRecyclerAdapter(result, THUMBNAIL_SIZE, THUMBNAIL_SIZE));
        }
    }
}
