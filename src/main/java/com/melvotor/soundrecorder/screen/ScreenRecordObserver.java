/*
 * Stops an ongoing recording when screen recording with audio starts. register attaches a
 * ContentObserver to the global setting "scren_recording". Each change rereads that setting and
 * "key_screen_record_audio_perm", and only when both equal 1 does it post "SERVICE_STOP_RECORD" on
 * the EventBus. A single shared instance is created lazily. AppContextHolder must hold a context
 * before register or unregister is called or a callback runs.
 */
package com.melvotor.soundrecorder.screen;

import android.database.ContentObserver;
import android.net.Uri;
import android.provider.Settings;

import com.melvotor.soundrecorder.event.EventBus;
import com.melvotor.soundrecorder.util.AppContextHolder;
import com.melvotor.soundrecorder.util.Logger;

public class ScreenRecordObserver {
    private static final String tag = ScreenRecordObserver.class.getSimpleName();

    private static ScreenRecordObserver instance;

    /**
     * Fires on any change to the watched setting, including a switch back to 0, which the check
     * below ignores.
     */
    private ContentObserver observer = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            if (isScreenRecording()) {
                Logger.info(tag, "ScreenRecord started - stop current recording");
                EventBus.getDefault().postNonSticky("SERVICE_STOP_RECORD", null);
            }
        }
    };

    public static ScreenRecordObserver getInstance() {
        // Double-checked creation, so that concurrent first calls share one instance.
        if (instance == null) {
            synchronized (ScreenRecordObserver.class) {
                if (instance == null) {
                    instance = new ScreenRecordObserver();
                }
            }
        }
        return instance;
    }

    /**
     * Return true nếu ScreenRecord đang chạy và có quyền ghi âm
     */
    private boolean isScreenRecording() {
        int screenRecording = Settings.Global.getInt(AppContextHolder.getAppContext().getContentResolver(), "scren_recording", 0);
        int screenRecordAudioPer = Settings.Global.getInt(AppContextHolder.getAppContext().getContentResolver(), "key_screen_record_audio_perm", 0);
        return screenRecording == 1 && screenRecordAudioPer == 1;
    }

    /**
     * Đăng ký DB observation, khi có bất kỳ thay đổi nào trên DB tại "scren_recording" thì
     * onChange sẽ được trigger-ed
     */
    public void register() {
        Uri screenRecordUri = Settings.Global.getUriFor("scren_recording");
        // The audio permission key is not observed, so a change to it alone triggers nothing.
        AppContextHolder.getAppContext().getContentResolver().registerContentObserver(screenRecordUri, true, observer);
    }

    /**
     * Hủy đăng ký DB observation
     */
    public void unregister() {
        AppContextHolder.getAppContext().getContentResolver().unregisterContentObserver(observer);
    }

}
