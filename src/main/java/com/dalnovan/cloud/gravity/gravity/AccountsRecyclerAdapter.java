/*
 * Feeds a list of CloudAccount items to a RecyclerView through data binding. Each row is inflated
 * from account_recycler_view_item and bound once in its holder, and onBindViewHolder sets the
 * account at that position as the cloudAccount variable. The static binding adapters are called
 * from layout attributes: they load a provider icon with Picasso, set a NumberProgressBar's
 * progress and maximum, and tint a rounded background. The constructor keeps the list reference,
 * so changes to that list appear only after the adapter is notified.
 */
package com.dalnovan.cloud.gravity.gravity;

import android.databinding.BindingAdapter;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.dalnovan.cloud.gravity.core.CloudAccount;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AccountsRecyclerAdapter extends RecyclerView.Adapter<AccountsRecyclerAdapter.BindingHolder> {
	
    private List<CloudAccount> accounts;

    public AccountsRecyclerAdapter(List<CloudAccount> accounts) {
        this.accounts = accounts;
    }
    
    @BindingAdapter("bind:providerName")
    public static void loadImage(ImageView view, String providerName) {
    	// A null providerName throws; a provider other than the three below leaves the ImageView's
    	// current image in place.
    	switch (providerName.toLowerCase()) {
			case "google_drive":
			   Picasso.with(view.getContext()).load(R.mipmap.ic_launcher_google_drive).into(view);
			   break;
			case "dropbox":
			   Picasso.with(view.getContext()).load(R.mipmap.ic_launcher_dropbox).into(view);
			   break;
			case "onedrive":
			   Picasso.with(view.getContext()).load(R.mipmap.ic_launcher_onedrive).into(view);
			   break;
		}
    }
    
    @BindingAdapter("custom:progress_curent")
    public static void setProgressCurent(View view, int newProgress) {
    	// The attribute must sit on a NumberProgressBar, or the cast throws ClassCastException.
    	NumberProgressBar progressBar = (NumberProgressBar) view;
    	progressBar.setProgress(newProgress);
    }
    
    @BindingAdapter("custom:progress_max")
    public static void setProgressMax(View view, int newProgress) {
    	NumberProgressBar progressBar = (NumberProgressBar) view;
    	progressBar.setMax(newProgress);
    }
    
    @BindingAdapter("bind:backgroundColor")
    public static void loadImage(TextView view, String backgroundColor) {
        // Null leaves the background untouched. Otherwise the rounded drawable is set first so
        // that the colour tints it. The cast assumes image_rounded_corner inflates to a
        // GradientDrawable, and Color.parseColor throws IllegalArgumentException for a colour
        // string it cannot parse.
        if (backgroundColor != null) {
        	view.setBackgroundResource(R.drawable.image_rounded_corner);
    	    GradientDrawable drawable = (GradientDrawable) view.getBackground();
    	    drawable.setColor(Color.parseColor(backgroundColor));
		}
    }
 
    @Override
    public BindingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.account_recycler_view_item, parent, false);
        return new BindingHolder(v);
    }
 
    @Override
    public void onBindViewHolder(BindingHolder holder, int position) {
        CloudAccount account = accounts.get(position);
        holder.getBinding().setVariable(BR.cloudAccount, account);
        // Runs the binding now rather than on the next frame, so a recycled row never shows the
        // previous account.
        holder.getBinding().executePendingBindings();
    }
 
    @Override
    public int getItemCount() {
        return accounts.size();
    }
 
    public static class BindingHolder extends RecyclerView.ViewHolder {
        private ViewDataBinding binding;
 
        public BindingHolder(View itemView) {
            super(itemView);
            // Bound once per inflated view and reused for every position the holder is recycled
            // to.
            binding = DataBindingUtil.bind(itemView);
        }
 
        public ViewDataBinding getBinding() {
            return binding;
        }
    }
}
