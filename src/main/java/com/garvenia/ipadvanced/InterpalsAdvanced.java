package com.garvenia.ipadvanced;

import android.app.Application;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;

public class InterpalsAdvanced extends Application {

    public static String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    public static InterpalsAdvanced instance;

    /**
     * The site's hosts and its image hosts go to the address in the system property
     * ipadvanced.site when it is set (the stand-in site in stubs/); unset, a URL goes out as written.
     */
    public static String route(String url) {
        String site = System.getProperty("ipadvanced.site");
        return site == null ? url : url.replaceFirst("^https?://(((www|online|uploads)\\.)?interpals\\.net|eu\\.ipstatic\\.net)", site);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Every image Picasso loads goes through route. The singleton can be set once per process.
        Picasso picasso = new Picasso.Builder(this).requestTransformer(new Picasso.RequestTransformer() {
            @Override
            public Request transformRequest(Request request) {
                return request.uri == null ? request : request.buildUpon().setUri(Uri.parse(route(request.uri.toString()))).build();
            }
        }).build();
        try {
            Picasso.setSingletonInstance(picasso);
        } catch (IllegalStateException e) {
            picasso.shutdown();
        }
    }
}
