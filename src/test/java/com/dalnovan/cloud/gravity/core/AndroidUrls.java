package com.dalnovan.cloud.gravity.core;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.net.URL;

/**
 * Android's HttpURLConnection is OkHttp's; the JVM under Robolectric has its own, which differs
 * (it refuses a GET in chunked streaming mode). This gives http and https URLs OkHttp's, as on a
 * device.
 */
public final class AndroidUrls {
    private AndroidUrls() {
    }

    public static synchronized void install() {
        try {
            URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
        } catch (Error alreadyInstalled) {
            // Once per JVM: an earlier test has installed it.
        }
    }
}
