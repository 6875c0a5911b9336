package com.dalnovan.cloud.gravity.gravity;

import android.content.Context;
import android.util.Log;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Supplies the {@link com.squareup.picasso.Picasso} object
 * that can provide a Dropbox thumbnail that needs authorization.
 */
@SuppressWarnings("unused")
public class AuthorisedDropboxPicasso {

    private static final String TAG = "AuthorisedDbxPicasso";

    private static Hashtable<String, Picasso> instanceCache = new Hashtable<String, Picasso>();

    /**
     * Obtains a {@link com.squareup.picasso.Picasso} instance, one per token, path and size. The
     * access token allows processing images that need authorization.
     *
     * @param context
     *            Application's context
     * @param accessToken
     *            The access token, or null to send "undefined".
     * @param path
     *            Path of the file whose thumbnail is requested
     * @param size
     *            Thumbnail size tag
     */
    public static Picasso with(Context context, final String accessToken, final String path, final String size) {
    	 // A null token is sent as "Bearer undefined".
    	 final String fAt = accessToken == null ? "undefined" : accessToken;
    	 final String key = fAt + "\n" + path + "\n" + size;
    	 if (instanceCache.containsKey(key)) {
    	     return instanceCache.get(key);
    	 }

             OkHttpClient picassoClient = new OkHttpClient();

             picassoClient.networkInterceptors().add(new Interceptor() {
                 @Override
                 public Response intercept(Chain chain) throws IOException {
                	 // Example: path "/a.jpg" and size "w64h64" give
                	 // {"path":"/a.jpg","size":{".tag":"w64h64"}}.
                	 String args = "{\"path\":\"" + path.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"size\":{\".tag\":\"" + size + "\"}}";
                     Request newRequest = chain.request().newBuilder()
                             .addHeader("Authorization", "Bearer " + fAt)
                             .addHeader("Dropbox-API-Arg", args)
                             .build();
                     Log.i(TAG, "Dropbox-API-Arg:" + args);
                     return chain.proceed(newRequest);
                 }
             });
             
             // Path and size are fixed inside the interceptor, so each of them gets its own client
             // and Picasso, kept for the next call.
             Picasso pi = new Picasso.Builder(context.getApplicationContext())
                     .loggingEnabled(true)
                     .debugging(true)
                     .downloader(new OkHttpDownloader(picassoClient))
                     .build();
             instanceCache.put(key, pi);
             return pi;
    }

    /**
     * The class is static-only; the constructor throws even if reached by reflection.
     */
    private AuthorisedDropboxPicasso() {
        throw new AssertionError("No instances.");
    }
}
