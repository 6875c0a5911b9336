/*
 * Opens a full-screen, immersive viewer that pages through the image files in the application's
 * shared files list. The launching row passes a position into that list. onCreate filters the list
 * down to image files, works out where the selected file sits among them, and starts the ViewPager
 * on that page. Each page is a fragment that FullScreenFragmentImageAdapter builds from the
 * filtered list.
 */
package com.dalnovan.cloud.gravity.gravity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dalnovan.cloud.gravity.core.File;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity displays full screen image
 */
public class FullscreenImageViewActivity extends FragmentActivity {

    private static final String TAG = "FullScrImgVwAct";
    private ViewPager mContentView;
    private FullScreenFragmentImageAdapter mAdapter;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int position;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            position = extras.getInt("position");
        } else {
            // With no extras at all, the position defaults to 1.
            position = 1;
        }
        // Both window calls come before setContentView, because requestWindowFeature is rejected
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_fullscreen_image_view);
        mContentView = (ViewPager) findViewById(R.id.pager);
        List<File> files = new ArrayList<>();
        List<File> globalFiles = GravityApplication.getFilesList();
        // Restored after the process was killed, the viewer has no list (nor have its pages), so
        // it goes back to the files list, which loads it again.
        if (globalFiles == null) {
            finish();
            return;
        }
        // position indexes the full list, which can hold non-image files, so it must be mapped to
        // an index in the image-only list.
        File selected = globalFiles.get(position);
        int idx = 0;
        int i = -1;
        // Example: for [photo A, report.pdf, photo C] with position 2, i is 0 after A, stays 0 at
        // the PDF and becomes 1 at C, which equals the selected file, so the pager opens on page
        // 1.
        for (File f : GravityApplication.getFilesList()) {
            if (f.getMimeType().contains("image")) {
                files.add(f);
                i++;
            }
            if (f.equals(selected))
                idx = i;
        }
        mAdapter = new FullScreenFragmentImageAdapter(getSupportFragmentManager(), files);
        mContentView.setAdapter(mAdapter);
        mContentView.setCurrentItem(idx);

        // run() is called directly, so the flags are applied on this thread during onCreate rather
        // than posted; IMMERSIVE_STICKY lets a swipe show the bars briefly before they hide again.
        new Runnable() {
            @SuppressLint("InlinedApi")
            @Override
            public void run() {
                mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }.run();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Up navigation returns to the parent activity declared for this one in the manifest.
        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
