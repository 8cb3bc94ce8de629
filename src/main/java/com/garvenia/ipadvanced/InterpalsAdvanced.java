package com.garvenia.ipadvanced;

import android.app.Application;

public class InterpalsAdvanced extends Application {

    public static String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    public static InterpalsAdvanced instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
