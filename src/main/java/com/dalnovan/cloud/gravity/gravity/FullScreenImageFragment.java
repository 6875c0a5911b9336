/*
 * Shows one page of the full-screen pager. Each page takes its index from the fragment arguments,
 * reads that file from a list held in a static field, loads a large image into a TouchImageView
 * using the account's access token, and puts the filename in the caption. newInstance must run
 * before onCreateView, because it stores the list that onCreateView reads. The field is static, so
 * each call replaces the list for every instance.
 */
package com.dalnovan.cloud.gravity.gravity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnovan.cloud.gravity.core.File;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * This fragment shows full screen image.
 * Swiping left or right will navigate through images
 */
public class FullScreenImageFragment extends Fragment {
    private static List<File> fileList;
    int position;
    private String TAG="FullScreenImageFragment";

    static FullScreenImageFragment newInstance(List<File> files, int num) {
        FullScreenImageFragment f = new FullScreenImageFragment();
        fileList=files;
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fragment falls back to index 1.
        position = getArguments() != null ? getArguments().getInt("num") : 1;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(TAG, "Entering onCreateView position:"+position);
        View v = inflater.inflate(R.layout.layout_fullscreen_image, container, false);
        View tv = v.findViewById(R.id.FullScreenImageCaption);
        TouchImageView img = (TouchImageView) v.findViewById(R.id.imgDisplay);
        // position must be a valid index into fileList; a null entry leaves the page with no image
        // and no caption set.
        File file=fileList.get(position);
        if(file!=null){
            Uri uri=null;
            if(file.getAccount().getProviderName().equalsIgnoreCase("dropbox")){
                // Unlike the list thumbnails, dropbox files here get a slash before the download
                // URL and a size=xl query.
                uri=Uri.parse("https://content.dropboxapi.com/1/thumbnails/auto/" + file.getDownloadUrl() + "?size=xl");
            }
            if(file.getAccount().getProviderName().equalsIgnoreCase("google_drive")) {
                // The Google Drive icon link is rewritten by replacing every "220" in it with
                // "1080"; when the link is null, uri stays null and no load happens.
                if(file.getIconUrl()!=null)
                uri = Uri.parse(file.getIconUrl().replace("220", "1080"));
            }
            Picasso picasso = AuthorisedPicasso.with(img.getContext(), file.getAccount().getAccessToken());
            if(picasso!=null && uri!=null){
                picasso.setLoggingEnabled(true);
                picasso.setIndicatorsEnabled(false);
                // centerInside keeps the whole image visible within the view, unlike the
                // centerCrop used for list thumbnails.
                picasso.load(uri).fit().centerInside().placeholder(R.drawable.ic_gravity_simplified_dark).error(R.drawable.ic_gravity_simplified_dark).into(img);
            }
            ((TextView) tv).setText(file.getFilename());
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }
}
