/*
 * Holds process-wide shared state: the current files list, two Guava event buses, a lazily started
 * job manager and cached analytics trackers. The files list is set and read through synchronized
 * static accessors, and the full-screen viewer reads it from there. Both buses are created in a
 * static block when the class loads, and that block also registers a
 * CloudAccountAddedEventListener on the asynchronous bus. onCreate must run before
 * goToWifiSettingsIfDisconnected, which relies on the connectivity manager that onCreate fetches.
 */
package com.dalnovan.cloud.gravity.gravity;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.LruCache;
import android.widget.Toast;

import com.dalnovan.cloud.gravity.core.File;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.path.android.jobqueue.JobManager;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

public class GravityApplication extends Application {
    public static int GENERAL_TRACKER=0;
    private static final String TAG = "GravityApplication";
    private static final int MAX_IMAGE_CACHE_SIZE = 300;
    private static JobManager sjobManager;
    private ConnectivityManager mConnectivityManager;
    private LruCache<String, Bitmap> mImageCache;
    /**
     * Static, so it lives as long as the process, and it is null after a fresh start until
     * setFilesList is called.
     */
    private static List<File> filesList;
    private static final String PROPERTY_ID = "UA-00000000-0";
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    public static synchronized List<File> getFilesList(){
        return filesList;
    }
    public static synchronized void setFilesList(List<File> files){
        filesList=files;
    }

    private static AsyncEventBus sEventBus;
    private static EventBus syncEventBus;
    static {
        // The null checks always pass here, since this block runs once at class load while the
        // fields are still null; the getters repeat the same checks.
        if (sEventBus == null)
            sEventBus = new AsyncEventBus(Executors.newCachedThreadPool());
        if (syncEventBus == null)
            syncEventBus = new EventBus();
        CloudAccountAddedEventListener multiListener = new CloudAccountAddedEventListener();
        // Only the async bus receives this listener.
        sEventBus.register(multiListener);
    }
    public static synchronized AsyncEventBus getEventBus() {
        if (sEventBus == null) {
            sEventBus = new AsyncEventBus(Executors.newCachedThreadPool());
        }
        return sEventBus;
    }

    public static synchronized EventBus getSyncEventBus() {
        if (syncEventBus == null) {
            syncEventBus = new EventBus();
        }
        return syncEventBus;
    }

    /**
     * Created and started on the first call and kept in a static field, so later calls return the
     * same running manager.
     */
    public synchronized JobManager getJobManager() {
        if (sjobManager == null) {
            sjobManager = new JobManager(getApplicationContext(), TAG);
            sjobManager.start();
        }
        return sjobManager;
    }

    /**
     * One Tracker per TrackerName is built on first request and cached in mTrackers. APP_TRACKER
     * is set up from the app_tracker XML and GLOBAL_TRACKER from the property ID;
     * ECOMMERCE_TRACKER falls through to the last branch and uses the ecommerce_tracker XML.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;
            if(trackerId==TrackerName.APP_TRACKER)
                t=analytics.newTracker(R.xml.app_tracker);
            else if(trackerId==TrackerName.GLOBAL_TRACKER)
                t=analytics.newTracker(PROPERTY_ID);
            else
                t=analytics.newTracker(R.xml.ecommerce_tracker);
            // Each new tracker turns on advertising-ID collection, automatic activity tracking and
            // exception reporting before it is cached.
            t.enableAdvertisingIdCollection(true);
            t.enableAutoActivityTracking(true);
            t.enableExceptionReporting(true);
            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }
    public void captureEventForAnalytics(TrackerName trackerName,String screenName,String categoryId, String actionId, String labelId){
        Tracker t=getTracker(trackerName);
        // The screen name is set for this hit only and cleared afterwards, so later hits on the
        // same tracker don't inherit it.
        t.setScreenName(screenName);
        t.send(new HitBuilders.EventBuilder().setCategory(categoryId).setAction(actionId).setLabel(labelId).build());
        t.setScreenName(null);


    }

    @Override
    public void onCreate() {
        super.onCreate();
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }


    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.FROYO)
    synchronized boolean goToWifiSettingsIfDisconnected() {
        boolean disconnected;
        NetworkInfo activeNetInfo = mConnectivityManager.getActiveNetworkInfo();

        // No active network, or one that is not connected, counts as disconnected: the user sees a
        // toast, the Wi-Fi settings screen opens, and the method returns true.
        if (activeNetInfo == null || !activeNetInfo.isConnected()) {
            disconnected = true;
            Toast.makeText(this, getString(R.string.wifi_unavailable_error_message),
                    Toast.LENGTH_LONG).show();
            Intent wifiSettings = new Intent(Settings.ACTION_WIFI_SETTINGS);
            // NEW_TASK is needed because the activity is started from the application context
            // rather than from an activity.
            wifiSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(wifiSettings);
        } else {
            disconnected = false;
        }
        return disconnected;
    }

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,

    }
}
