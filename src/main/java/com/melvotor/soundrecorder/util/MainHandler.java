package com.melvotor.soundrecorder.util;

import android.os.Handler;
import android.os.Looper;

public class MainHandler {

    //HandlerHolder sẽ chỉ được khởi tạo 1 lần duy nhất khi statics classloader dc dc load
    //lần đầu tiên, 1 cơ chế static khá hay của jav
    private static class HandlerHolder {
        /**
         * The class initialization of HandlerHolder makes this lazy and thread-safe without
         * locking.
         */
        static final Handler handler = new Handler(Looper.getMainLooper());
    }

    private static Handler getHandler() {
        return HandlerHolder.handler;
    }

    //hàm này gọi thì chạy code đang truyền vào trên MainThread UI
    public static void runOnMainThread(Runnable runnable) {
        getHandler().post(runnable);
    }
}
