/*
 * Shows a list of cloud-storage files in a RecyclerView, one data-bound row per file, and loads a
 * thumbnail for each image or video row with a Picasso instance built from the account's access
 * token. Two static binding adapters serve the row layout: one tints a rounded-corner background
 * from a colour string, and one picks an icon drawable by MIME type. onCreateViewHolder inflates
 * and binds a row. onBindViewHolder sets the file variable, cancels any earlier thumbnail request
 * and starts a new one. A row click opens the full-screen viewer for image files and, for every
 * file, posts a FileListActionEvent carrying the whole list and the position on the application's
 * synchronous event bus.
 */
package com.dalnovan.cloud.gravity.gravity;

import android.content.Intent;
import android.databinding.BindingAdapter;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnovan.cloud.gravity.core.File;
import com.squareup.picasso.Picasso;

import java.util.List;

public class FilesRecyclerAdapter extends RecyclerView.Adapter<FilesRecyclerAdapter.BindingHolder> {

    private static final String TAG = "FilesRecyclerAdapter";
    /**
     * The caller's list, kept by reference; getItemCount and each bind read it by position.
     */
    private final List<File> files;
    private int imgWith;
    private int imgHeigth;
    /**
     * The application object, taken in onCreateViewHolder; the click handler posts its event only
     * when this has been set.
     */
    private GravityApplication ga;

    public FilesRecyclerAdapter(List<File> items, int width, int heigth) {
        files = items;
        imgWith = width;
        imgHeigth = heigth;
    }

    /**
     * Binding adapter for a TextView's bind:backgroundColor attribute: it swaps in the
     * rounded-corner drawable and fills it with the parsed colour, for example "#FF8800".
     */
    @BindingAdapter("bind:backgroundColor")
    public static void loadImage(TextView textView, String backgroundColor) {
        if (backgroundColor != null) {
            textView.setBackgroundResource(R.drawable.image_rounded_corner);
            // The cast relies on image_rounded_corner inflating to a GradientDrawable, so
            // setBackgroundResource must run first. Color.parseColor throws
            // IllegalArgumentException on a string it cannot parse, such as "orange-ish"; a null
            // colour leaves the background untouched. mutate() keeps the colour to this view, as
            // drawables from one resource share their state.
            GradientDrawable gradientDrawable = (GradientDrawable) textView.getBackground().mutate();
            gradientDrawable.setColor(Color.parseColor(backgroundColor));
        }
    }

    /**
     * Binding adapter for an ImageView's bind:mimeType attribute; it lowercases the type before
     * matching, so "Application/PDF" hits the PDF case. mimeType must not be null, since
     * toLowerCase is called on it at once.
     */
    @BindingAdapter("bind:mimeType")
    public static void loadImage(ImageView imageView, String mimeType) {
        switch (mimeType.toLowerCase()) {
            case "application/vnd.google-apps.folder":
                imageView.setImageDrawable(imageView.getContext().getResources().getDrawable(R.drawable.ic_lw_folder_google_drive_48));
                break;
            case "application/vnd.dropbox.folder":
                imageView.setImageDrawable(imageView.getContext().getResources().getDrawable(R.drawable.ic_lw_folder_dropbox_48));
                break;
            case "application/vnd.onedrive.folder":
                imageView.setImageDrawable(imageView.getContext().getResources().getDrawable(R.drawable.ic_lw_folder_onedrive_48));
                break;
            case "application/pdf":
                imageView.setImageDrawable(imageView.getContext().getResources().getDrawable(R.drawable.ic_lw_file_pdf_48));
                break;
            // JPEG files get no drawable here, so the view keeps whatever it already shows.
            case "image/jpeg":
                break;
            case "video/mp4":
                imageView.setImageDrawable(imageView.getContext().getResources().getDrawable(R.drawable.ic_video_library_black_24dp));
                break;
            case "audio/mpeg":
                imageView.setImageDrawable(imageView.getContext().getResources().getDrawable(R.drawable.ic_library_music_black_24dp));
                break;
            // Google Docs documents share the generic file icon with the default case.
            case "application/vnd.google-apps.document":
                imageView.setImageDrawable(imageView.getContext().getResources().getDrawable(R.drawable.ic_lw_file_48));
                break;
            default:
                imageView.setImageDrawable(imageView.getContext().getResources().getDrawable(R.drawable.ic_lw_file_48));
                break;
        }

    }

    @Override
    public BindingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every holder is created before it is bound, so ga is set by the time any row can be
        // clicked.
        ga = (GravityApplication) parent.getContext().getApplicationContext();
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_fsobject, parent, false);
        return new BindingHolder(v);
    }

    @Override
    public void onBindViewHolder(final BindingHolder holder, final int position) {
        final File file = files.get(position);
        // executePendingBindings applies the new file now rather than on the next frame, so a
        // recycled row is laid out with this file's values instead of the previous one's.
        holder.getBinding().setVariable(BR.file, file);
        holder.getBinding().executePendingBindings();
        // A new listener is made on each bind and captures this file and position, replacing the
        // listener a recycled row held.
        holder.itemView.setOnClickListener(new OnFileClickListener() {
            @Override
            public void onClick(View view) {

                Log.i(TAG, "onClick:" + file.getType().name() + " ==> " + file.getFilename());

                // Any MIME type containing "image", such as "image/png", opens the full-screen
                // viewer; other files only produce the event below.
                if (file.getMimeType().contains("image")) {
                    Uri uri = null;
                    // Only the dropbox and google_drive providers produce a URI; for any other
                    // provider, or a google_drive file without a thumbnail link, uri stays null.
                    if (file.getAccount().getProviderName().equalsIgnoreCase("dropbox")) {
                        uri = Uri.parse("https://content.dropboxapi.com/1/thumbnails/auto" + file.getDownloadUrl());
                    }
                    if (file.getAccount().getProviderName().equalsIgnoreCase("google_drive") && file.getIconUrl() != null) {
                        uri = Uri.parse(file.getIconUrl());
                    }
                    Intent intent = new Intent(holder.itemView.getContext(), FullscreenImageViewActivity.class);
                    // The viewer treats position as an index into GravityApplication's files list
                    // and uses it to find the selected file among the images; the uri extra may be
                    // null.
                    intent.putExtra("position", position);
                    intent.putExtra("uri", uri);
                    holder.itemView.getContext().startActivity(intent);
                }
                // Posted for every clicked file, images included, after the viewer has been
                // started; Guava's EventBus delivers it to subscribers on this thread before
                // onClick returns.
                FileListActionEvent event = new FileListActionEvent(files, position);

                if (ga != null) {
                    GravityApplication.getSyncEventBus().post(event);
                }
            }
        });

        // A recycled row may still be loading the thumbnail of the file that it showed before.
        AuthorisedPicasso.cancelRequest(holder.getImageView());
        // Thumbnails are fetched only for image and video MIME types, and the URI is chosen as in
        // the click handler: a dropbox file with download URL "/Photos/a.jpg" loads from the
        // thumbnails endpoint with that path appended.
        if (file.getMimeType().contains("image") || file.getMimeType().contains("video")) {
            final ImageView img = holder.getImageView();
            Uri uri = null;
            if (file.getAccount().getProviderName().equalsIgnoreCase("dropbox")) {
                uri = Uri.parse("https://content.dropboxapi.com/1/thumbnails/auto" + file.getDownloadUrl());
            }
            if (file.getAccount().getProviderName().equalsIgnoreCase("google_drive") && file.getIconUrl() != null) {
                uri = Uri.parse(file.getIconUrl());
            }
            Picasso picasso = AuthorisedPicasso.with(img.getContext(), file.getAccount().getAccessToken());
            // With no Picasso instance or no URI, no request is made and the image view keeps its
            // current content.
            if (picasso != null && uri != null) {
                picasso.setLoggingEnabled(true);
                picasso.setIndicatorsEnabled(false);
                // fit() waits until the view is measured and resizes the image to its bounds,
                // centerCrop fills those bounds, and the same photo icon serves as both
                // placeholder and error image.
                picasso.load(uri).fit().centerCrop().placeholder(R.drawable.ic_insert_photo_black_24dp).error(R.drawable.ic_insert_photo_black_24dp).into(img);
            }
        }
    }

    private void updateImage(final Bitmap bitmap, final ImageView img) {
        Log.i(TAG, "Loading image");
        img.post(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null)
                    img.setImageBitmap(bitmap);
                else
                    img.setImageDrawable(img.getResources().getDrawable(R.drawable.ic_insert_photo_black_24dp));
            }
        });
    }

    @Override
    public int getItemCount() {
        return files.size();
    }


    /**
     * A base listener whose onClick only logs the view; the anonymous subclass in onBindViewHolder
     * overrides onClick without calling super, so row clicks never reach this log.
     */
    private class OnFileClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "onClick:" + v.toString());
        }
    }

    /**
     * The binding and imageView2 are looked up once, when the holder is created, and each bind
     * reuses them.
     */
    public static class BindingHolder extends RecyclerView.ViewHolder {
        private ViewDataBinding binding;
        private ImageView imageView;

        public BindingHolder(View itemView) {
            super(itemView);
            binding = DataBindingUtil.bind(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.imageView2);
        }

        public ImageView getImageView() {
            return imageView;
        }

        public ViewDataBinding getBinding() {
            return binding;
        }
    }
}
