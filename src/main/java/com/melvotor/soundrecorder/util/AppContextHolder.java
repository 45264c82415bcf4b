package com.melvotor.soundrecorder.util;

import android.content.Context;

public class AppContextHolder {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    //chỉ lưu context được set lần đầu tiên
    public static void setAppContext(Context context) {
        if (appContext == null) {
            appContext = context;
        }
    }
}
