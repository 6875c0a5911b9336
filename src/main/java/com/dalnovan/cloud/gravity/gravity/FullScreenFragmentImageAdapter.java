package com.dalnovan.cloud.gravity.gravity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dalnovan.cloud.gravity.core.File;

import java.util.List;

/**
 * This class provides pages to the viewpager in full screen activity
 */
public class FullScreenFragmentImageAdapter extends FragmentPagerAdapter {
    private List<File> files;
    public FullScreenFragmentImageAdapter(FragmentManager fm, List<File> files) {
        super(fm);
        this.files=files;
    }


    /**
     * Return the fragment corresponding to pager position
     */
    @Override
    public Fragment getItem(int position) {
        // Each page gets the whole list plus its own index into it.
        return FullScreenImageFragment.newInstance(files, position);
    }

    @Override
    public int getCount() {
        return files.size();
    }

}
