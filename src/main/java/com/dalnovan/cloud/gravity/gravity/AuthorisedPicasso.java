package com.dalnovan.cloud.gravity.gravity;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import okio.ByteString;

/**
 * Supplies a {@link com.squareup.picasso.Picasso} object that can provide a thumbnail that needs authorization.
 */
@SuppressWarnings("unused")
public class AuthorisedPicasso {

    // One Picasso instance per access token.
    private static Hashtable<String, Picasso> instanceCache
            = new Hashtable<String, Picasso>();

    /**
     * Obtains a {@link com.squareup.picasso.Picasso} instance. The access token allows processing images
     * that need authorization.
     *
     * @param context
     *            Application's context
     * @param accessToken
     *            The access token or an "undefined" constant that is used as a key
     *            in a dictionary of Picasso instances.
     */
    public static Picasso with(Context context, final String accessToken) {
        // All null-token callers share the "undefined" key, one instance and the header "Bearer
        // undefined".
        final String fAt = accessToken == null ? "undefined" : accessToken;
        if (!instanceCache.containsKey(fAt)) {
            // Install interceptors

            OkHttpClient picassoClient = new OkHttpClient();

            // Network interceptors run only for requests that reach the network, not for cache
            // hits.
            picassoClient.networkInterceptors().add(new Interceptor() {
                @Override
                
                public Response intercept(Chain chain) throws IOException {
                    Request newRequest = chain.request().newBuilder()
                            .addHeader("Authorization", "Bearer " + fAt)
                            .build();
                    return chain.proceed(newRequest);
                }
            });

            // Interceptor to enable caching
            picassoClient.networkInterceptors().add(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Response originalResponse = chain.proceed(chain.request());

                    // Cache for 2 days.
                    int maxAge = 60 * 60 * 48;

                    return originalResponse.newBuilder()
                            .header("Cache-Control", "max-age=" + maxAge)
                            .removeHeader("pragma")
                            .build();
                }
            });

            // Integer.MAX_VALUE bytes, about 2 GiB, so in practice the limit is free disk space.
            // Each token has a folder of its own, named by the token's MD5: two caches must not
            // share one journal, and one token's responses must not be served to another.
            int defaultCacheSize = Integer.MAX_VALUE;
            Cache cache = new Cache(new File(context.getCacheDir(), "picasso-" + ByteString.encodeUtf8(fAt).md5().hex()), defaultCacheSize);
            picassoClient.setCache(cache);

            // Using the application context keeps the static cache from holding an Activity.
            Picasso pi = new Picasso.Builder(context.getApplicationContext())
                    .loggingEnabled(false)
                    .downloader(new OkHttpDownloader(picassoClient))
                    .build();
            instanceCache.put(fAt, pi);
        }


        return instanceCache.get(fAt);
    }

    /**
     * Cancels a pending load into the view in every instance, whichever token started it.
     */
    public static void cancelRequest(ImageView view) {
        for (Picasso picasso : instanceCache.values()) {
            picasso.cancelRequest(view);
        }
    }

    private AuthorisedPicasso() {
        throw new AssertionError("No instances.");
    }
}
