package com.garvenia.ipadvanced;

import android.app.Application;

public class InterpalsAdvanced extends Application {

    public static String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    public static InterpalsAdvanced instance;

    /**
     * The site's hosts go to the address in the system property ipadvanced.site when it is set
     * (the stand-in site in stubs/); unset, a URL goes out as written.
     */
    public static String route(String url) {
        String site = System.getProperty("ipadvanced.site");
        return site == null ? url : url.replaceFirst("^https?://(www|online|uploads)\\.interpals\\.net", site);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
